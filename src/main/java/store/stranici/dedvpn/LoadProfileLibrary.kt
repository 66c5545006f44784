/*
 * Loads the profile library from ProfileStore, passing this activity.
 */
package store.stranici.dedvpn

import store.stranici.dedvpn.profile.ProfileLibrary
import store.stranici.dedvpn.profile.ProfileStore

internal fun MainActivity.loadProfileLibrary(): ProfileLibrary = ProfileStore.library(this)
