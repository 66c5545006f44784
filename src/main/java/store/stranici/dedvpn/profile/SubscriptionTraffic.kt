/*
 * Holds subscription byte counters and round-trips them through JSON, where fromJson reads the
 * keys toJson writes and yields no object unless a used or limit value survives its filtering.
 */
package store.stranici.dedvpn.profile

import org.json.JSONObject

data class SubscriptionTraffic(
    val usedBytes: Long?,
    val limitBytes: Long?,
    val uploadBytes: Long? = null,
    val downloadBytes: Long? = null,
) {
    /**
     * Putting a null value into a JSONObject removes the key, so absent counters are omitted and
     * later read back as absent.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("usedBytes", usedBytes)
            .put("limitBytes", limitBytes)
            .put("uploadBytes", uploadBytes)
            .put("downloadBytes", downloadBytes)

    companion object {
        fun fromJson(json: JSONObject): SubscriptionTraffic? {
            // Missing or negative values are treated as absent
            val usedBytes = json.optLong("usedBytes", -1L).takeIf { it >= 0L }
            val limitBytes = json.optLong("limitBytes", -1L).takeIf { it >= 0L }
            val uploadBytes = json.optLong("uploadBytes", -1L).takeIf { it >= 0L }
            val downloadBytes = json.optLong("downloadBytes", -1L).takeIf { it >= 0L }
            // Upload and download alone are not enough: {"uploadBytes":5} gives null.
            return if (usedBytes == null && limitBytes == null) {
                null
            } else {
                SubscriptionTraffic(
                    usedBytes = usedBytes,
                    limitBytes = limitBytes,
                    uploadBytes = uploadBytes,
                    downloadBytes = downloadBytes,
                )
            }
        }
    }
}
