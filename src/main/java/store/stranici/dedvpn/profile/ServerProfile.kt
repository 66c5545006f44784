/*
 * Describes one server profile and converts it to and from the JSON entry that ProfileStore
 * writes, keeping the outbound settings as a raw JSON object.
 */
package store.stranici.dedvpn.profile

import org.json.JSONObject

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
