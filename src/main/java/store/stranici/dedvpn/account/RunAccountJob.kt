/*
 * Runs an account operation, turns its failures into a status message, and always resets busy when
 * it ends.
 */
package store.stranici.dedvpn.account

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import store.stranici.dedvpn.network.RequestFailure

internal suspend fun Account.runAccountJob(
    onDenied: String?,
    onFailure: String,
    block: suspend () -> Unit,
) {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: RequestFailure) {
        status = when (e.status) {
            // A 401 on a stored session means it expired: drop it and sign out.
            401 -> if (onDenied == null && token != null) {
                withContext(Dispatchers.IO) { accountStorage.delete(context) }
                clearAccount()
                "Сессия истекла. Войдите снова."
            } else {
                onDenied ?: onFailure
            }
            409 -> "Заказ или тариф изменился. Проверьте оплату и обновите тарифы."
            429 -> "Слишком много запросов. Попробуйте чуть позже."
            else -> onFailure
        }
    } catch (e: Exception) {
        status = onFailure
    } finally {
        busy = false
    }
}
