/*
 * Persists an in-progress Telegram sign-in as JSON with attempt and proof keys, which
 * readPendingTelegram later parses back.
 */
package store.stranici.dedvpn.account

import org.json.JSONObject

internal fun Account.storePendingTelegram(telegramAttemptId: String, telegramProof: String) {
    pendingTelegram.write(
        context,
        JSONObject()
            .put("attempt", telegramAttemptId)
            .put("proof", telegramProof)
            .toString(),
    )
}
