/*
 * Returns the stored pending Telegram attempt parsed as JSON, or null when nothing is stored.
 */
package store.stranici.dedvpn.account

import org.json.JSONObject

internal fun Account.readPendingTelegram(): JSONObject? =
    pendingTelegram.read(context)?.let { JSONObject(it) }
