/*
 * Builds the profile library after an account subscription download. It returns the refreshed
 * library when refreshSubscription gives one, and otherwise reloads the stored library.
 */
package store.stranici.dedvpn

import store.stranici.dedvpn.profile.ProfileLibrary
import store.stranici.dedvpn.profile.ProfileStore
import store.stranici.dedvpn.profile.Subscription
import store.stranici.dedvpn.profile.SubscriptionDownload

internal fun loadAccountLibrary(
    activity: MainActivity,
    subscription: Subscription?,
    download: SubscriptionDownload,
): ProfileLibrary {
    return ProfileStore.refreshSubscription(activity, subscription, download)
        ?: ProfileStore.library(activity)
}
