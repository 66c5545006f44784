/*
 * Holds the stored state of one subscription and round-trips it through JSON, with refresh timing
 * derived from fetchedAt and refreshHours. fromJson passes both URLs through httpsUrl and the
 * interval through subscriptionRefreshHours, and it reads missing optional numbers as 0.
 */
package store.stranici.dedvpn.profile

import org.json.JSONObject
import store.stranici.dedvpn.network.httpsUrl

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
