/*
 * Reads the app's update feed at BuildConfig.UPDATE_MANIFEST_URL and downloads the APK it names.
 * The feed is JSON: versionCode, versionName, notes, url and sha256 of the APK, and an optional
 * notice. An update is offered only for a versionCode above the installed one, and the download
 * is kept only when its SHA-256 matches the feed.
 */
package store.stranici.dedvpn.network

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject
import store.stranici.dedvpn.BuildConfig

data class Update(val code: Int, val version: String, val notes: String, val url: String, val sha256: String)

data class UpdateFeed(val update: Update?, val notice: String?)

fun checkForUpdate(): UpdateFeed {
    val feed = JSONObject(requestHttps(BuildConfig.UPDATE_MANIFEST_URL, mapOf("Accept" to "application/json")).body)
    val code = feed.optInt("versionCode")
    val update = if (code <= BuildConfig.VERSION_CODE) null else Update(
        code,
        feed.getString("versionName"),
        feed.optString("notes"),
        checkNotNull(httpsUrl(feed.getString("url"))),
        feed.getString("sha256").lowercase(),
    )
    return UpdateFeed(update, feed.optString("notice").takeIf(String::isNotBlank))
}

fun downloadUpdate(context: Context, update: Update): File {
    val folder = File(context.cacheDir, "updates").apply { mkdirs() }
    val file = File(folder, "dedvpn-${update.code}.apk")
    val part = File(folder, file.name + ".part")
    val digest = MessageDigest.getInstance("SHA-256")
    val connection = URL(update.url).openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        check(connection.responseCode == 200) { "HTTP ${connection.responseCode}" }
        connection.inputStream.use { input ->
            part.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                    output.write(buffer, 0, read)
                }
            }
        }
    } finally {
        connection.disconnect()
    }
    val hash = digest.digest().joinToString("") { "%02x".format(it) }
    if (hash != update.sha256) {
        part.delete()
        error("Checksum mismatch")
    }
    check(part.renameTo(file) || (file.delete() && part.renameTo(file)))
    return file
}
