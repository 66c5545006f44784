/*
 * Deletes the stored subscription through ProfileStore and returns the updated profile library.
 */
package store.stranici.dedvpn

import store.stranici.dedvpn.profile.ProfileLibrary
import store.stranici.dedvpn.profile.ProfileStore

internal suspend fun MainActivity.removeSubscriptionFromStore(): ProfileLibrary {
    return ProfileStore.removeSubscription(this)
}
