/*
 * Stand-in for the libXray gomobile library (Xray core), which no registry serves.
 *
 * It answers the same JSON request API the app drives through invoke, with plain JVM code:
 * vless:// share links become outbound JSON, pingBatch times a TCP connect to each outbound's
 * server, and runXray with an "http" inbound runs a local CONNECT proxy with Basic auth that dials
 * targets directly (no VLESS, no encryption). A "tun" inbound only records its descriptor. The
 * dialer and DNS controllers are stored but never called, since VpnService.protect is not real
 * under Robolectric.
 */
package libXray

import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/** Asked to protect a socket's file descriptor before the core dials with it. */
fun interface DialerController {
    fun protectFd(fd: Long): Boolean
}

object LibXray {
    private var dialerController: DialerController? = null
    private var dnsController: DialerController? = null
    private var dnsServer: String? = null
    private var proxy: HttpProxy? = null
    private var tunFd = -1
    private var inbound: String? = null
    private var running = false

    /** Takes {"apiVersion","method","payload"}; never throws, failures become success false. */
    fun invoke(request: String): String = try {
        val json = JSONObject(request)
        val payload = json.optJSONObject("payload") ?: JSONObject()
        val data: Any? = when (val method = json.optString("method")) {
            "convertShareLinksToXrayJson" -> convertShareLinks(payload.getString("text"))
            "pingBatch" -> pingBatch(payload)
            "runXray" -> runXray(JSONObject(payload.getString("xrayJson")))
            "getXrayState" -> state()
            "stopXray" -> stopXray()
            else -> throw IllegalArgumentException("unknown method: $method")
        }
        JSONObject().put("success", true).apply { if (data != null) put("data", data) }.toString()
    } catch (error: Exception) {
        JSONObject().put("success", false).put("error", error.message ?: error.toString()).toString()
    }

    @Synchronized fun setDNS(controller: DialerController, dns: String) {
        dnsController = controller
        dnsServer = dns
    }

    @Synchronized fun resetDNS() {
        dnsController = null
        dnsServer = null
    }

    @Synchronized fun registerDialerController(controller: DialerController) {
        dialerController = controller
    }

    // ---- share links ----

    private fun convertShareLinks(text: String): JSONObject {
        val outbounds = JSONArray()
        text.lines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { outbounds.put(vless(it)) }
        require(outbounds.length() > 0) { "no share links found" }
        return JSONObject().put("outbounds", outbounds)
    }

    private fun vless(link: String): JSONObject {
        require(link.startsWith("vless://", ignoreCase = true)) { "not a vless:// link: $link" }
        val body = link.substring(8).substringBefore('#')
        val authority = body.takeWhile { it != '/' && it != '?' }
        val query = body.substringAfter('?', "").split('&').filter { it.isNotEmpty() }.associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }.filterValues { it.isNotEmpty() }
        require('@' in authority) { "vless link has no uuid" }
        val uuid = decode(authority.substringBeforeLast('@'))
        val hostPort = authority.substringAfterLast('@')
        val (host, port) = splitHostPort(hostPort) ?: throw IllegalArgumentException("bad host:port: $hostPort")
        require(uuid.isNotBlank()) { "vless link has no uuid" }

        val user = JSONObject().put("id", uuid).put("encryption", query["encryption"] ?: "none")
        query["flow"]?.let { user.put("flow", it) }
        val network = query["type"] ?: "tcp"
        val stream = JSONObject().put("network", network)
        val security = query["security"]
        if (security != null) stream.put("security", security)
        when (security) {
            "reality" -> stream.put("realitySettings", pick(query, "sni" to "serverName", "fp" to "fingerprint",
                "pbk" to "publicKey", "sid" to "shortId", "spx" to "spiderX"))
            "tls" -> stream.put("tlsSettings", pick(query, "sni" to "serverName", "fp" to "fingerprint").apply {
                query["alpn"]?.let { alpn -> put("alpn", JSONArray(alpn.split(',').map { it.trim() })) }
            })
        }
        if (network == "xhttp") stream.put("xhttpSettings", pick(query, "path" to "path", "host" to "host", "mode" to "mode"))
        val server = JSONObject().put("address", host).put("port", port).put("users", JSONArray().put(user))
        return JSONObject()
            .put("protocol", "vless")
            .put("tag", "proxy")
            .put("settings", JSONObject().put("vnext", JSONArray().put(server)))
            .put("streamSettings", stream)
    }

    private fun pick(query: Map<String, String>, vararg keys: Pair<String, String>) =
        JSONObject().apply { keys.forEach { (from, to) -> query[from]?.let { put(to, it) } } }

    private fun decode(value: String): String = URLDecoder.decode(value, "UTF-8")

    /** "host:port" or "[ipv6]:port"; null when the host is empty or the port is not 1..65535. */
    private fun splitHostPort(text: String): Pair<String, Int>? {
        val host = if (text.startsWith("[")) text.substringBefore(']').removePrefix("[") else text.substringBeforeLast(':')
        val port = text.substringAfterLast(':', "").toIntOrNull()
        if (host.isBlank() || port == null || port !in 1..65535) return null
        return host to port
    }

    // ---- ping ----

    /** Times a TCP connect to each config's server, concurrently; the probe url is not fetched. */
    private fun pingBatch(payload: JSONObject): JSONObject {
        val configs = payload.getJSONArray("configs")
        val timeoutMs = (payload.optDouble("timeout", 5.0) * 1000).toLong().coerceAtLeast(1)
        val results = arrayOfNulls<JSONObject>(configs.length())
        val threads = (0 until configs.length()).map { index ->
            daemon("xray-ping") {
                results[index] = try {
                    val config = configs.getJSONObject(index)
                    val outbound = pickOutbound(JSONObject(config.getString("xrayJson")), config.optString("outboundTag"))
                    val (host, port) = serverOf(outbound)
                    val started = System.nanoTime()
                    Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs.toInt()) }
                    JSONObject().put("success", true).put("delay", ((System.nanoTime() - started) / 1_000_000).coerceAtLeast(1))
                } catch (error: Exception) {
                    failure(error.message ?: error.toString())
                }
            }
        }
        val deadline = System.currentTimeMillis() + timeoutMs + 500
        threads.forEach { it.join((deadline - System.currentTimeMillis()).coerceAtLeast(1)) }
        val array = JSONArray()
        results.forEach { array.put(it ?: failure("timeout")) }
        return JSONObject().put("results", array)
    }

    private fun failure(message: String) = JSONObject().put("success", false).put("delay", -1).put("error", message)

    private fun pickOutbound(config: JSONObject, tag: String?): JSONObject {
        val outbounds = config.getJSONArray("outbounds")
        val all = (0 until outbounds.length()).map { outbounds.getJSONObject(it) }
        require(all.isNotEmpty()) { "config has no outbounds" }
        return all.firstOrNull { it.optString("tag") == tag } ?: all.first()
    }

    private fun serverOf(outbound: JSONObject): Pair<String, Int> {
        val settings = outbound.getJSONObject("settings")
        val server = settings.optJSONArray("vnext")?.getJSONObject(0) ?: settings
        return server.getString("address") to server.getInt("port")
    }

    // ---- run / state / stop ----

    @Synchronized private fun runXray(config: JSONObject): Any? {
        stopXray()
        val inbounds = config.optJSONArray("inbounds") ?: JSONArray()
        // Real Xray runs every inbound in the inbounds array side by side; this stub refuses a
        // config with more than one.
        require(inbounds.length() <= 1) { "the stand-in runs at most one inbound" }
        val first = inbounds.optJSONObject(0)
        when (val protocol = first?.optString("protocol")) {
            null -> Unit
            "http" -> {
                val (host, _) = serverOf(pickOutbound(config, null))
                require(runCatching { InetAddress.getByName(host) }.isSuccess) { "outbound server $host does not resolve" }
                val users = first.optJSONObject("settings")?.optJSONArray("users") ?: JSONArray()
                val accounts = (0 until users.length()).map { users.getJSONObject(it) }
                    .map { "${it.optString("user")}:${it.optString("pass")}" }.toSet()
                val listen = InetAddress.getByName(first.optString("listen", "127.0.0.1"))
                proxy = HttpProxy(ServerSocket(first.getInt("port"), 50, listen), accounts).also { it.start() }
            }
            "tun" -> {
                val fd = config.optJSONObject("env")?.optString("xray.tun.fd")?.trim()?.toIntOrNull()
                require(fd != null && fd >= 0) { "xray.tun.fd is missing or invalid" }
                tunFd = fd
            }
            else -> throw IllegalArgumentException("unsupported inbound protocol: $protocol")
        }
        inbound = first?.optString("protocol")
        running = true
        return null
    }

    @Synchronized private fun state(): JSONObject = JSONObject()
        .put("running", running)
        .put("tunFd", tunFd)
        .put("inbound", inbound ?: JSONObject.NULL)

    @Synchronized private fun stopXray(): Any? {
        proxy?.close()
        proxy = null
        tunFd = -1
        inbound = null
        running = false
        return null
    }

    private fun daemon(name: String, body: () -> Unit) = Thread(body, name).apply { isDaemon = true; start() }

    private fun closeQuietly(socket: java.io.Closeable) = runCatching { socket.close() }

    /** A CONNECT-only HTTP proxy; accounts holds "user:pass" (empty means no auth required). */
    private class HttpProxy(val server: ServerSocket, val accounts: Set<String>) {
        private val open = ConcurrentHashMap.newKeySet<Socket>()

        fun start() = daemon("xray-http-accept") {
            while (!server.isClosed) {
                val client = try { server.accept() } catch (_: IOException) { break }
                track(client)
                daemon("xray-http-conn") { serve(client) }
            }
        }

        fun close() {
            closeQuietly(server)
            open.toList().forEach { closeQuietly(it) }
        }

        private fun track(socket: Socket) {
            open += socket
            if (server.isClosed) closeQuietly(socket)
        }

        private fun serve(client: Socket) {
            try {
                client.soTimeout = 10_000
                val head = readHead(client.getInputStream()) ?: return reply(client, "400 Bad Request")
                val lines = head.split("\r\n")
                val auth = lines.drop(1).firstOrNull { it.startsWith("Proxy-Authorization:", ignoreCase = true) }
                    ?.substringAfter(':')?.trim()
                val given = auth?.takeIf { it.startsWith("Basic ", ignoreCase = true) }
                    ?.let { runCatching { String(Base64.getDecoder().decode(it.substring(6).trim())) }.getOrNull() }
                if (accounts.isNotEmpty() && given !in accounts) return reply(client, "407 Proxy Authentication Required")
                val parts = lines.first().split(' ')
                // Anything but CONNECT gets a 405 here, while the real Xray http inbound also
                // forwards plain HTTP requests such as GET.
                if (parts.size < 2 || !parts[0].equals("CONNECT", ignoreCase = true)) return reply(client, "405 Method Not Allowed")
                val (host, port) = splitHostPort(parts[1]) ?: return reply(client, "400 Bad Request")
                val target = Socket()
                track(target)
                try {
                    target.connect(InetSocketAddress(host, port), 5_000)
                } catch (_: IOException) {
                    closeQuietly(target)
                    open -= target
                    return reply(client, "502 Bad Gateway")
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                client.soTimeout = 0
                relay(client, target)
            } catch (_: IOException) {
                closeQuietly(client)
            }
        }

        private fun reply(client: Socket, status: String) {
            runCatching { client.getOutputStream().write("HTTP/1.1 $status\r\n\r\n".toByteArray()) }
            closeQuietly(client)
            open -= client
        }

        /** Reads byte by byte up to the blank line, so nothing after the headers is consumed. */
        private fun readHead(input: InputStream): String? {
            val bytes = StringBuilder()
            while (bytes.length < 16_384) {
                val next = input.read()
                if (next < 0) return null
                bytes.append(next.toChar())
                if (bytes.endsWith("\r\n\r\n")) return bytes.toString().trimEnd()
            }
            return null
        }

        /** Copies both ways; an end of stream half-closes the other side, an error closes both. */
        private fun relay(a: Socket, b: Socket) {
            val remaining = AtomicInteger(2)
            fun pump(from: Socket, to: Socket) = daemon("xray-relay") {
                try {
                    from.getInputStream().copyTo(to.getOutputStream())
                    to.shutdownOutput()
                } catch (_: IOException) {
                    closeQuietly(a); closeQuietly(b)
                }
                if (remaining.decrementAndGet() == 0) {
                    closeQuietly(a); closeQuietly(b)
                    open -= a; open -= b
                }
            }
            pump(a, b)
            pump(b, a)
        }
    }
}
