/*
 * Probes whether an HTTPS service answers through the local password-protected proxy.
 * checkWebService tunnels with CONNECT, requires a 200, then runs TLS and a GET over the same
 * socket. One 5.5 second budget, counted from startedAt, is shared by the connect and every read
 * timeout through remaining. Any exception, including a failed handshake, becomes noResponse.
 */
package store.stranici.dedvpn.vpn

import android.os.SystemClock
import android.util.Base64
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Matches a whole line and captures a three-digit status from 100 to 599; the reason phrase is
 * optional.
 */
private val statusLine = Regex("""HTTP/1\.[01] ([1-5][0-9][0-9])(?: .*)?""")

// Tunnels an HTTPS request to the service through the local proxy and reports the response status.
fun checkWebService(
    proxy: ProbeProxy,
    service: WebService,
): ServiceResult {
    val startedAt = SystemClock.elapsedRealtime()
    return try {
        Socket().use { socket ->
            socket.connect(
                InetSocketAddress("127.0.0.1", proxy.port),
                remaining(5_500, startedAt),
            )
            val credential = Base64.encodeToString(
                "ded:${proxy.password}".encodeToByteArray(),
                Base64.NO_WRAP,
            )
            socket.soTimeout = remaining(5_500, startedAt)
            socket.getOutputStream().write(
                (
                    "CONNECT ${service.host}:443 HTTP/1.1\r\n" +
                        "Host: ${service.host}:443\r\n" +
                        "Proxy-Authorization: Basic $credential\r\n\r\n"
                    ).encodeToByteArray(),
            )
            // The proxy's headers are consumed so that TLS starts right after its blank line.
            if (readStatus(socket.getInputStream(), true) != 200) error("Check failed.")
            // autoClose is true, so closing tls also closes the plain socket.
            val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(
                socket,
                service.host,
                443,
                true,
            ) as SSLSocket
            tls.use { secure ->
                val parameters = secure.sslParameters
                // HTTPS endpoint identification makes the handshake check the certificate against
                // service.host.
                parameters.endpointIdentificationAlgorithm = "HTTPS"
                secure.sslParameters = parameters
                secure.soTimeout = remaining(5_500, startedAt)
                secure.startHandshake()
                secure.getOutputStream().write(
                    (
                        "GET ${service.path} HTTP/1.1\r\n" +
                            "Host: ${service.host}\r\n" +
                            "User-Agent: DED-VPN availability\r\n" +
                            "Accept: */*\r\n" +
                            "Connection: close\r\n\r\n"
                        ).encodeToByteArray(),
                )
                secure.soTimeout = remaining(5_500, startedAt)
                ServiceResult(
                    status = readStatus(secure.getInputStream(), false),
                    delayMs = SystemClock.elapsedRealtime() - startedAt,
                )
            }
        }
    } catch (e: Exception) {
        ServiceResult.noResponse
    }
}

/**
 * Clamps to at least 1 because a 0 timeout means wait forever: a limit of 5500 with 6000 elapsed
 * gives 1, not -500.
 */
private fun remaining(limitMs: Long, startedAt: Long): Int {
    val elapsed = SystemClock.elapsedRealtime() - startedAt
    return (limitMs - elapsed).coerceAtLeast(1).toInt()
}

/**
 * Reads up to four status lines. Headers after a 1xx status are always skipped, and headers after
 * the final status are skipped only with consumeHeaders. A 100 followed by a 200 returns 200 on
 * the second pass.
 */
private fun readStatus(input: InputStream, consumeHeaders: Boolean): Int {
    repeat(4) {
        val status = checkNotNull(statusLine.matchEntire(readLine(input))) { "Invalid HTTP response" }
            .groupValues[1].toInt()
        // Skip header lines up to the blank line that ends them.
        if (consumeHeaders || status < 200) check((0 until 96).any { readLine(input).isEmpty() })
        if (status >= 200) return status
    }
    error("Too many informational responses")
}

/**
 * Maps each byte to one char, stops at LF and trims trailing CR. EOF, or 4096 bytes without an LF,
 * throws.
 */
private fun readLine(input: InputStream): String {
    val output = StringBuilder()
    repeat(4_096) {
        when (val value = input.read()) {
            -1 -> error("Check failed.")
            '\n'.code -> return output.toString().trimEnd('\r')
            else -> output.append(value.toChar())
        }
    }
    error("HTTP header line too long")
}
