/*
 * Describes one server profile and converts it to and from the JSON entry that ProfileStore
 * writes, keeping the outbound settings as a raw JSON object.
 */
package store.stranici.dedvpn.profile

import org.json.JSONObject
import android.net.Uri
import java.util.UUID
import org.json.JSONArray
import store.stranici.dedvpn.vpn.Xray

data class ServerProfile(
    val id: String,
    val name: String,
    val address: String,
    val transport: String,
    val outbound: JSONObject,
    val fromSubscription: Boolean = false
) {
    /**
     * Either generic default name becomes a short label; any other name is shown unchanged.
     */
    val displayName: String
        get() = if (name == "VLESS $transport" || name == "Сервер VLESS") "Сервер" else name

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("address", address)
        .put("transport", transport)
        .put("outbound", outbound)
        .put("fromSubscription", fromSubscription)

    companion object {
        // Every field but fromSubscription is required and throws JSONException when missing;
        // entries without fromSubscription load as manual profiles.
        fun fromJson(json: JSONObject): ServerProfile = ServerProfile(
            id = json.getString("id"), name = json.getString("name"), address = json.getString("address"),
            transport = json.getString("transport"), outbound = json.getJSONObject("outbound"),
            fromSubscription = json.optBoolean("fromSubscription")
        )
    }
}

fun importProfile(name: String, rawText: String): ServerProfile {
    val text = rawText.trim()
    require(text.isNotEmpty() && text.length < 131073) {
        "Вставьте VLESS-ссылку или JSON одного сервера."
    }
    val outbound: JSONObject
    val remarks: String
    if (text.startsWith("vless://", ignoreCase = true)) {
        require(text.lineSequence().count() == 1) { "Добавляйте по одному серверу." }
        outbound = singleVless(Xray.decodeShareLink(text))
        remarks = Uri.parse(text).fragment.orEmpty()
    } else {
        val root = JSONObject(text)
        // A config with an outbounds array is narrowed to its one vless outbound; any other object
        // is treated as the outbound itself.
        outbound = if (root.has("outbounds")) singleVless(root) else root
        remarks = root.optString("remarks")
    }
    require(outbound.optString("protocol") == "vless") { "Этот APK поддерживает профили VLESS." }
    val settings = outbound.getJSONObject("settings")
    val vnext = settings.optJSONArray("vnext")
    // The server is read from a vnext array that must hold exactly one entry, or straight from
    // settings when vnext is absent.
    val server = if (vnext == null) settings else {
        require(vnext.length() == 1) { "В профиле должен быть один сервер." }
        vnext.getJSONObject(0)
    }
    val address = server.getString("address").trim()
    val port = server.getInt("port")
    require(address.isNotBlank() && address.none { it.isWhitespace() } && port in 1..65535) {
        "Проверьте адрес и порт сервера."
    }
    val stream = outbound.getJSONObject("streamSettings")
    // network defaults to tcp when absent, but security has no default, so a missing security
    // value fails the check below.
    val network = stream.optString("network", "tcp").lowercase()
    val security = stream.optString("security").lowercase()
    require(network in setOf("tcp", "raw", "xhttp", "splithttp") && security in setOf("reality", "tls")) {
        "Нужен VLESS REALITY или XHTTP с TLS либо REALITY."
    }
    require(!hasInsecureTls(stream)) { "Включите проверку TLS-сертификата в профиле." }

    val cleanStream = JSONObject(stream.toString()).apply {
        remove("sockopt")
    }
    val profileOutbound = JSONObject()
        .put("protocol", "vless")
        .put("tag", "vpn")
        .put("settings", settings)
        .put("streamSettings", cleanStream)
    return ServerProfile(
        id = UUID.randomUUID().toString(),
        name = name.trim().ifEmpty { remarks.trim().ifEmpty { "Сервер" } }.take(48),
        address = "$address:$port",
        transport = if (network == "xhttp" || network == "splithttp") "XHTTP" else security.uppercase(),
        outbound = profileOutbound
    )
}

/**
 * Non-object entries are skipped, and exactly one vless outbound must remain, so configs with none
 * or with two vless outbounds are rejected even when other outbounds exist.
 */
private fun singleVless(root: JSONObject): JSONObject {
    val outbounds = root.getJSONArray("outbounds")
    val profile = (0 until outbounds.length()).mapNotNull { outbounds.optJSONObject(it) }.filter {
        it.optString("protocol") == "vless"
    }
    require(profile.size == 1) { "Выберите конфигурацию с одним сервером VLESS." }
    return profile.single()
}

// Looks for "allowInsecure" set to true anywhere in the nested settings.
private fun hasInsecureTls(value: Any?): Boolean = when (value) {
    is JSONObject ->
        value.optBoolean("allowInsecure") || value.keys().asSequence()
            .any { hasInsecureTls(value.opt(it)) }
    is JSONArray -> (0 until value.length()).any { hasInsecureTls(value.opt(it)) }
    else -> false
}
