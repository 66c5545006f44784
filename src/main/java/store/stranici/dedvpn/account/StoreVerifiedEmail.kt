/*
 * Saves an email-verified session as JSON holding the token and email, then drops any pending
 * Telegram attempt.
 */
package store.stranici.dedvpn.account

import org.json.JSONObject

internal fun Account.storeVerifiedEmail(sessionToken: String, verifiedEmail: String) {
    accountStorage.write(
        context,
        JSONObject()
            .put("token", sessionToken)
            .put("email", verifiedEmail)
            .toString(),
    )
    pendingTelegram.delete(context)
}
