/*
 * Downloads the subscription at the given URL by delegating to downloadSubscription with this
 * activity.
 */
package store.stranici.dedvpn

import store.stranici.dedvpn.profile.SubscriptionDownload
import store.stranici.dedvpn.profile.downloadSubscription

internal suspend fun MainActivity.downloadAccountSubscription(url: String): SubscriptionDownload {
    return downloadSubscription(this, url)
}
