/*
 * Removes one profile by id through ProfileStore and returns the resulting profile list.
 */
package store.stranici.dedvpn

import store.stranici.dedvpn.profile.ProfileStore
import store.stranici.dedvpn.profile.ServerProfile

internal suspend fun MainActivity.removeProfileFromStore(id: String): List<ServerProfile> {
    return ProfileStore.remove(this, id)
}
