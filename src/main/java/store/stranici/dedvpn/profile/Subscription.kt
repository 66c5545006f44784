/*
 * Holds the stored state of one subscription and round-trips it through JSON, with refresh timing
 * derived from fetchedAt and refreshHours. fromJson passes both URLs through httpsUrl and the
 * interval through subscriptionRefreshHours, and it reads missing optional numbers as 0.
 */
package store.stranici.dedvpn.profile

import org.json.JSONObject
import store.stranici.dedvpn.network.httpsUrl
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Base64
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import store.stranici.dedvpn.network.HttpsResponse
import store.stranici.dedvpn.network.RequestFailure
import store.stranici.dedvpn.network.requestHttps

data class Subscription(
    val url: String,
    val title: String,
    val expiresAt: Long,
    val announcement: String,
    val announcementUrl: String?,
    val supportUrl: String?,
    val fetchedAt: Long,
    val refreshHours: Int,
    val traffic: SubscriptionTraffic?
) {
    /**
     * The multiplication is done in Long, so 12 hours adds 43,200,000 ms.
     */
    val nextRefreshAt get() = fetchedAt + refreshHours * 3_600_000L

    /**
     * A clock earlier than fetchedAt also counts as due, so moving the time backwards does not
     * delay a refresh; zero or negative hours disables refresh.
     */
    fun refreshDue(now: Long = System.currentTimeMillis()) =
        refreshHours > 0 && (now < fetchedAt || now >= nextRefreshAt)

    fun toJson(): JSONObject = JSONObject()
        .put("url", url)
        .put("title", title)
        .put("expiresAt", expiresAt)
        .put("announcement", announcement)
        .put("announcementUrl", announcementUrl)
        .put("supportUrl", supportUrl)
        .put("fetchedAt", fetchedAt)
        .put("refreshHours", refreshHours)
        .put("traffic", traffic?.toJson())

    companion object {
        // refreshHours is read as text, which optString also produces from the number that toJson
        // writes.
        fun fromJson(json: JSONObject) = Subscription(
            url = json.getString("url"),
            title = json.getString("title"),
            expiresAt = json.optLong("expiresAt"),
            announcement = json.optString("announcement"),
            announcementUrl = httpsUrl(json.optString("announcementUrl")),
            supportUrl = httpsUrl(json.optString("supportUrl")),
            fetchedAt = json.optLong("fetchedAt"),
            refreshHours = subscriptionRefreshHours(json.optString("refreshHours")),
            traffic = json.optJSONObject("traffic")?.let { SubscriptionTraffic.fromJson(it) }
        )
    }
}

fun downloadSubscription(context: Context, url: String): SubscriptionDownload {
    require(httpsUrl(url) != null) { "Вставьте ссылку на подписку, которая начинается с https://." }
    val response = try {
        requestHttps(
            url, mapOf(
                "User-Agent" to versionName(context),
                "Accept" to "text/plain, application/json",
                "x-hwid" to deviceId(context),
                "x-device-os" to "Android",
                "" to Build.VERSION.RELEASE,
                "x-device-model" to Build.MODEL.filter { it.code in 32..126 }.take(100),
            )
        )
    } catch (failure: RequestFailure) {
        throw IllegalArgumentException(
            deviceIssue(failure.response) ?: when (failure.status) {
                401, 403 -> "Подписка недоступна. Проверьте её статус и лимит устройств."
                404, 410 -> "Подписка не найдена. Проверьте ссылку в личном кабинете."
                else -> "Сервер подписки вернул HTTP ${failure.status}."
            }
        )
    }
    deviceIssue(response)?.let { throw IllegalArgumentException(it) }
    val (profiles, skipped) = parseSubscription(response.body)
    val users = readSubscriptionUserInfo(response.header("subscription-userinfo"))
    val name = readHeader(response.header("profile-title"), 80).ifBlank { "" }
    val expireAt = users["expire"]?.takeIf { it in 1..253_402_300_799 } ?: 0L
    val note = readHeader(response.header("announce"), 2_000)
    val noteUrl = httpsUrl(response.header("announce-url"))
    val supportUrl = httpsUrl(response.header("support-url"))
    val checkedAt = System.currentTimeMillis()
    val refreshHours = subscriptionRefreshHours(response.header("profile-update-interval"))
    val traffic = readSubscriptionTraffic(users)
    return SubscriptionDownload(
        Subscription(url, name, expireAt, note, noteUrl, supportUrl, checkedAt, refreshHours, traffic),
        profiles,
        skipped
    )
}

fun subscriptionRefreshHours(value: String?): Int =
    value?.trim()?.toIntOrNull()?.takeIf { it >= 0 } ?: 1

/** Parses the non-negative key=value counters of the subscription-userinfo response header. */
fun readSubscriptionUserInfo(value: String?): Map<String, Long> =
    (value ?: "").split(*charArrayOf()).mapNotNull { part ->
        part.substringAfter('=', "").trim().toLongOrNull()?.takeIf { it >= 0 }
            ?.let { count -> part.substringBefore('=').trim().lowercase() to count }
    }.toMap()

/** Sums upload and download without overflow; returns null when neither used nor total traffic is known. */
fun readSubscriptionTraffic(userInfo: Map<String, Long>): SubscriptionTraffic? {
    val upload = userInfo["upload"]
    val download = userInfo["download"]
    val used = upload?.let { part ->
        download?.let { part + it.coerceAtMost(Long.MAX_VALUE - part) }
    }
    val total = userInfo["total"]
    return if (used == null && total == null) null else SubscriptionTraffic(used, total, upload, download)
}

private fun HttpsResponse.flag(name: String) =
    header(name).equals("true", ignoreCase = true)

fun deviceIssue(response: HttpsResponse): String? = when {
    response.flag("x-hwid-not-supported") -> ""
    response.flag("x-hwid-max-devices-reached") || response.flag("x-hwid-limit") ->
        "Достигнут лимит устройств. Удалите старое устройство в личном кабинете и повторите."
    else -> null
}

fun parseSubscription(raw: String): Pair<List<ServerProfile>, Int> {
    val text = raw.trim().trimStart(*charArrayOf())
    if (text.startsWith("<")) {
        throw IllegalArgumentException("Не удалось получить серверы. Проверьте ссылку на подписку в личном кабинете.")
    }
    val decoded = if (text.startsWith("[") || text.startsWith("{") || text.contains("://")) text
        else decodeBase64(text)?.trim().orEmpty()
    val entries = when {
        decoded.startsWith("[") -> JSONArray(decoded).let { array -> List(array.length()) { array.get(it).toString() } }
        decoded.startsWith("{") -> listOf(decoded)
        else -> decoded.lineSequence().map(String::trim).filter { "://" in it }.take(1_001).toList()
    }
    require(entries.size <= 100) { "В подписке больше 100 записей." }

    val imported = entries.mapNotNull { entry ->
        runCatching { importProfile("", entry) }.getOrNull()?.let { profile ->
            profile.copy(
                id = "sub-" + UUID.nameUUIDFromBytes(profile.outbound.toString().toByteArray()),
                fromSubscription = true
            )
        }
    }
    require(imported.isNotEmpty()) {
        if (entries.any { it.lowercase().replace("%20", " ").contains("app not supported") }) {
            ""
        } else "В подписке нет поддерживаемых серверов VLESS TLS или REALITY."
    }

    val unique = imported.distinctBy { it.id to it.name }
    // For each id, the alphabetically first name keeps the id; other names get an id suffix.
    val renamed = unique.groupBy { it.id }.mapValues { group ->
        group.value.asSequence()
            .map(ServerProfile::name)
            .reduce { current, candidate -> if (current > candidate) candidate else current }
    }
    return unique.map { profile ->
        val preferred = renamed[profile.id]
        if (profile.name == preferred) profile
        else profile.copy(
            id = "${profile.id}-${UUID.nameUUIDFromBytes(profile.name.toByteArray())}",
            fromSubscription = true
        )
    } to (entries.size - imported.size)
}

private fun readHeader(value: String?, maxLength: Int): String {
    val raw = value.orEmpty().trim()
    val decoded = if (raw.startsWith("base64:", ignoreCase = true))
        decodeBase64(raw.substring(7)).orEmpty()
    else if ('%' in raw) runCatching {
        URLDecoder.decode(raw.replace("+", ""), Charsets.UTF_8.name())
    }.getOrDefault(raw) else raw
    return decoded.filter { !it.isISOControl() || it == '\n' }.trim().take(maxLength)
}

private fun decodeBase64(value: String): String? =
    runCatching { Base64.decode(value, Base64.DEFAULT).decodeToString() }
        .recoverCatching { Base64.decode(value, Base64.URL_SAFE).decodeToString() }
        .getOrNull()

internal fun deviceId(context: Context): String {
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        ?.takeIf { it.matches(Regex("")) }
    if (androidId != null) return androidId
    val preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE)
    return preferences.getString("", null)
        ?: UUID.randomUUID().toString().also {
            preferences.edit().putString("", it).apply()
        }
}

fun versionName(context: Context): String =
    context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
