/*
 * Adds a server profile to the activity's store by delegating to ProfileStore.add.
 */
package store.stranici.dedvpn

import store.stranici.dedvpn.profile.ProfileStore
import store.stranici.dedvpn.profile.ServerProfile

internal fun addProfileToLibrary(activity: MainActivity, profile: ServerProfile) =
    ProfileStore.add(activity, profile)
