/*
 * Exposes account API requests as a suspend call that passes every argument unchanged to
 * requestAccountApi.
 */
package store.stranici.dedvpn.account

import org.json.JSONObject

internal suspend fun accountApi(
    path: String,
    sessionToken: String?,
    telegram: Boolean,
    body: JSONObject?,
): JSONObject = requestAccountApi(path, sessionToken, telegram, body)
