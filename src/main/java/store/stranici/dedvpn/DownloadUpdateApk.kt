/*
 * Downloads the given update candidate through downloadUpdate, passing this activity, and returns
 * the resulting File.
 */
package store.stranici.dedvpn

import java.io.File

import store.stranici.dedvpn.network.Update
import store.stranici.dedvpn.network.downloadUpdate

internal suspend fun MainActivity.downloadUpdateApk(candidate: Update): File =
    downloadUpdate(this, candidate)
