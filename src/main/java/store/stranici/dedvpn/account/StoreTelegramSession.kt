/*
 * Saves a Telegram session as JSON holding the token and the account name under telegramName.
 */
package store.stranici.dedvpn.account

import org.json.JSONObject

internal fun Account.storeTelegramSession(sessionToken: String, accountName: String) {
    accountStorage.write(
        context,
        JSONObject()
            .put("token", sessionToken)
            .put("telegramName", accountName)
            .toString(),
    )
    // The pending attempt is deleted only after the session is written, so a finished sign-in
    // leaves no stale proof.
    pendingTelegram.delete(context)
}
