/*
 * Downloads a new subscription or refreshes a saved one, then publishes the library and a message
 * with the server and skipped counts. Adding runs the download and store replacement on
 * Dispatchers.IO, while refreshing delegates to refreshSavedSubscription. Failures go to message
 * on refresh and to editMessage when adding, and finally always clears saving.
 */
package store.stranici.dedvpn

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import store.stranici.dedvpn.profile.ProfileStore
import store.stranici.dedvpn.profile.downloadSubscription
import store.stranici.dedvpn.profile.refreshSavedSubscription

internal suspend fun MainActivity.saveSubscriptionInBackground(refresh: Boolean, text: String) {
    try {
        val (download, updatedLibrary) = if (refresh) {
            val refreshed = refreshSavedSubscription(this, text, true)
            if (refreshed == null) {
                // A null refresh result ends early after reloading the stored library, and the
                // finally block still clears saving.
                setLibrary(withContext(Dispatchers.IO) { ProfileStore.library(this@saveSubscriptionInBackground) })
                return
            }
            refreshed.download to refreshed.library
        } else {
            withContext(Dispatchers.IO) {
                val downloaded = downloadSubscription(this@saveSubscriptionInBackground, text.trim())
                downloaded to ProfileStore.replaceSubscription(this@saveSubscriptionInBackground, downloaded)
            }
        }
        setLibrary(updatedLibrary)
        if (!refresh) importedCount++
        message =
            (if (refresh) "Подписка обновлена." else "Подписка добавлена.") +
                " Серверов: ${download.profiles.size}." +
                if (download.skipped > 0) " Пропущено: ${download.skipped}." else ""
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancelling the coroutine is not reported as a failed download.
        throw cancelled
    } catch (error: Exception) {
        // Only IllegalArgumentException text reaches the user; any other failure gets a generic
        // link-and-network hint.
        val message = (error as? IllegalArgumentException)?.message
            ?: "Не удалось получить подписку. Проверьте ссылку и сеть."
        if (refresh) this.message = message else editMessage = message
    } finally {
        saving = false
    }
}
