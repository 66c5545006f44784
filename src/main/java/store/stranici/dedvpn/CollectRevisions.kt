/*
 * Reloads the profile library on IO whenever ProfileStore's revision changes, ignoring read
 * failures.
 */
package store.stranici.dedvpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import store.stranici.dedvpn.profile.ProfileStore

internal suspend fun MainActivity.collectRevisions() {
    ProfileStore.revision.collectLatest {
        if (loading || saving) return@collectLatest
        val changed = withContext(Dispatchers.IO) {
            runCatching { ProfileStore.library(this@collectRevisions) }.getOrNull()
        }
        // Saving is checked again because a save may begin during the read; unchanged
        // subscriptions are skipped.
        if (changed != null && !saving && changed.subscription != subscription) setLibrary(changed)
    }
}
