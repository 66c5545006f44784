/*
 * Removes the subscription off the main thread, then updates the library and the user message, and
 * always clears the saving flag.
 */
package store.stranici.dedvpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

suspend fun MainActivity.removeSubscriptionAndReport(removedUrl: String?) {
    try {
        val updated = withContext(Dispatchers.IO) {
            removeSubscriptionFromStore()
        }
        if (removedUrl != null) {
            // Only a fingerprint of the removed URL is stored, not the URL itself.
            preferences.edit().putString(
                REMOVED_ACCOUNT_SUBSCRIPTION,
                subscriptionFingerprint(removedUrl)
            ).apply()
        }
        setLibrary(updated)
        message = "Подписка удалена с устройства."
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        message = "Не удалось удалить подписку."
    } finally {
        saving = false
    }
}
