/*
 * Removes the stored session along with any pending Telegram attempt.
 */
package store.stranici.dedvpn.account

internal fun Account.deleteStoredAccountData() {
    accountStorage.delete(context)
    pendingTelegram.delete(context)
}
