/*
 * Reads the encrypted saved session, fetches the user's subscription link from the account
 * service, and turns service JSON into plan and device models. savedAccountSubscriptionUrl chains
 * these steps: it reads the token and uses the presence of a Telegram name to choose the session
 * path and header. It then calls requestAccountApi and extracts the link. readPlan and Plan.toJson
 * are counterparts, so saved plans can be read back.
 */
package store.stranici.dedvpn.account

import android.content.Context
import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject
import store.stranici.dedvpn.network.httpsUrl
import store.stranici.dedvpn.network.requestHttps
import store.stranici.dedvpn.profile.EncryptedFile

const val ACCOUNT_ORIGIN = "https://account-service.example"
/**
 * Holds the session as a JSON object with a token and, for Telegram sessions, a telegramName.
 */
internal val accountStorage = EncryptedFile("account-v1.enc", "ded-vpn-web-session-v1")
val telegramValue = Regex("[A-Za-z0-9_-]{32,64}")

/**
 * Returns null when nothing is saved or the saved token is blank.
 */
fun savedAccountSubscriptionUrl(context: Context): String? {
    val saved = accountStorage.read(context) ?: return null
    val data = JSONObject(saved)
    val token = data.optString("token").takeIf(String::isNotBlank) ?: return null
    val telegram = data.optString("telegramName").isNotBlank()
    // The telegramName flag must match how the token was issued, because it selects both the path
    // and the header name.
    val response = requestAccountApi(accountSessionPath(telegram), token, telegram)
    return accountSubscriptionUrl(response)
}

internal fun accountSessionPath(telegram: Boolean): String =
    if (telegram) "/android/telegram/session" else "/web/session"

internal fun accountSubscriptionUrl(data: JSONObject): String? =
    httpsUrl(data.optJSONObject("remnawaveUser")?.optString("subscriptionUrl"))

internal fun requestAccountApi(
    path: String,
    token: String?,
    telegram: Boolean,
    body: JSONObject? = null
): JSONObject {
    val tokenHeader = if (telegram) "X-Android-Telegram-Token" else "X-Web-Session-Token"
    // A null token sends no header at all rather than an empty one.
    val headers = token?.let { mapOf(tokenHeader to it) } ?: emptyMap()
    val response = requestHttps(
        ACCOUNT_ORIGIN + "/api" + path,
        headers,
        body?.toString()
    )
    // An empty reply becomes an empty object, so callers see missing fields rather than a parse
    // error.
    return if (response.body.isBlank()) JSONObject() else JSONObject(response.body)
}

internal fun JSONObject.readPlan(): Plan {
    val price = getString("rubPrice")
    // Keep only the numeric part of the displayed price, using '.' as decimal separator
    val amount = price.replace(Regex("[^0-9,.]"), "").replace(',', '.')
    // Throws on an empty or non-positive amount; for example, "299,90 ₽" becomes "299.90" and
    // passes.
    check(BigDecimal(amount).signum() > 0)
    return Plan(
        getString("id"),
        getString("title"),
        price,
        amount,
        optInt("days"),
        optBoolean("featured")
    )
}

internal fun JSONObject.readDevices(): SubscriptionDevices {
    val array: JSONArray = getJSONArray("devices")
    val items = buildList {
        for (i in 0 until array.length()) {
            val device = array.optJSONObject(i) ?: continue
            // Entries that are not objects or have no hwid are skipped.
            val id = device.optString("hwid").takeIf(String::isNotBlank) ?: continue
            val model = device.optString("deviceModel").let {
                if (it.isBlank() || it == "Unknown device") "Устройство" else it
            }
            val description = listOf(device.optString("platform"), device.optString("osVersion"))
                .filter(String::isNotBlank)
                .filterNot { it == "Device" }
                .joinToString(" ")
            add(SubscriptionDevice(id, model, description))
        }
    }
    // total falls back to the number of kept items, and limit falls back to 0.
    return SubscriptionDevices(items, optInt("total", items.size), optInt("limit"))
}

/**
 * amount is not written; readPlan derives it again from rubPrice.
 */
internal fun Plan.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("title", title)
    .put("rubPrice", price)
    .put("days", days)
    .put("featured", featured)
