/*
 * Plain HTTPS requests for the app's services. requestHttps sends a GET, or a JSON POST when a
 * body is given, and returns the body with the response headers; any status outside 200..299
 * throws RequestFailure carrying that response. httpsUrl accepts only absolute https links with a
 * host.
 */
package store.stranici.dedvpn.network

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

class HttpsResponse(val status: Int, val body: String, private val headers: Map<String, List<String>>) {
    /** Header names are matched without regard to case; a missing header gives null. */
    fun header(name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()
}

class RequestFailure(val status: Int, val response: HttpsResponse) : IOException("HTTP $status")

/** Returns the trimmed link when it is an absolute https URL with a host, otherwise null. */
fun httpsUrl(value: String?): String? {
    val text = value?.trim()?.takeIf(String::isNotEmpty) ?: return null
    val uri = runCatching { URI(text) }.getOrNull() ?: return null
    return text.takeIf { uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank() }
}

@JvmName("httpsUrlOf")
fun String.httpsUrl(): String? = httpsUrl(this)

fun requestHttps(url: String, headers: Map<String, String> = emptyMap(), body: String? = null): HttpsResponse {
    val connection = URL(checkNotNull(httpsUrl(url)) { "Not an https link" }).openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        // A header whose name is empty can't be sent in HTTP, so it is left out.
        headers.filterKeys(String::isNotEmpty).forEach { (name, value) -> connection.setRequestProperty(name, value) }
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.encodeToByteArray()) }
        }
        val status = connection.responseCode
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.use { it.readBytes().decodeToString() }.orEmpty()
        val response = HttpsResponse(status, text, connection.headerFields.filterKeys { it != null })
        if (status !in 200..299) throw RequestFailure(status, response)
        return response
    } finally {
        connection.disconnect()
    }
}
