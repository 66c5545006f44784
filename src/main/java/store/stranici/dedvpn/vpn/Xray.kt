/*
 * Drives the libXray core through its JSON request API, where every call passes through invoke,
 * which rejects unsuccessful responses and returns the data field. ping, startProbeProxy and start
 * each register the dialer controller once and install a socket protector and DNS hook tied to a
 * network. They then test or run an Xray configuration. socketProtector is state shared with the
 * core's dialer and DNS callbacks, so stop and the ping cleanup always clear it together with
 * resetting DNS. Public entry points are synchronized on the object so setup and teardown never
 * interleave.
 */
package store.stranici.dedvpn.vpn

import android.net.Network
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import libXray.LibXray
import org.json.JSONArray
import org.json.JSONObject
import store.stranici.dedvpn.profile.ServerProfile

object Xray {
    /**
     * The lambdas handed to LibXray read this field without the lock, so volatile makes each
     * replacement or clearing visible to them.
     */
    @Volatile private var socketProtector: ((Long) -> Boolean)? = null
    /**
     * Read and written only inside synchronized registerController, so the dialer controller is
     * registered at most once per process.
     */
    private var controllerRegistered = false

    fun decodeShareLink(text: String): JSONObject =
        invoke("convertShareLinksToXrayJson", JSONObject().put("text", text)) as? JSONObject
            ?: error("Не удалось прочитать профиль VLESS.")

    @Synchronized
    fun ping(service: VpnService, uplink: Uplink?, profiles: List<ServerProfile>, target: String): List<Long?> {
        registerController()
        if (uplink != null) {
            protectSockets(service, uplink.network)
            LibXray.setDNS({ socketProtector?.invoke(it) ?: false }, uplink.dns)
        }
        val configs = JSONArray().also { array ->
            profiles.forEach { profile ->
                array.put(
                    JSONObject()
                        .put(
                            "xrayJson",
                            JSONObject()
                                .put("log", JSONObject().put("loglevel", "none"))
                                .put("outbounds", JSONArray().put(profile.outbound))
                                .toString(),
                        )
                        .put("outboundTag", "vpn"),
                )
            }
        }
        // The finally undoes the uplink protector and DNS hook even if pingBatch throws; without
        // an uplink nothing was installed, so nothing is reset.
        return try {
            val payload = JSONObject()
                .put("configs", configs)
                .put("timeout", 6)
                .put("url", target)
            val response = invoke("pingBatch", payload) as? JSONObject
            val results = response?.optJSONArray("results")
            // Results are matched by position, so they must come back in configs order; for
            // example, 2 results for 3 profiles gives null for the third.
            profiles.indices.map { index ->
                val item = results?.optJSONObject(index)
                item?.takeIf { it.optBoolean("success") }?.optLong("delay", -1L)?.takeIf { it >= 0 }
            }
        } finally {
            if (uplink != null) {
                LibXray.resetDNS()
                socketProtector = null
            }
        }
    }

    @Synchronized fun startProbeProxy(service: VpnService, uplink: Uplink?, profile: ServerProfile): ProbeProxy {
        val host = InetAddress.getByName("127.0.0.1")
        // Binding port 0 picks a free loopback port; the socket is closed straight away so Xray
        // can listen on that port.
        val localPort = ServerSocket(0, 1, host).use { it.localPort }
        // A random password for the HTTP inbound's credentials, returned in ProbeProxy so callers
        // can authenticate.
        val password = UUID.randomUUID().toString()
        val inbound = JSONObject()
            .put("tag", "service-probe")
            .put("listen", host.hostAddress)
            .put("port", localPort)
            .put("protocol", "http")
            .put(
                "settings",
                JSONObject().put(
                    "users",
                    JSONArray().put(JSONObject().put("user", "ded").put("pass", password)),
                ),
            )
        try {
            registerController()
            if (uplink != null) {
                protectSockets(service, uplink.network)
                LibXray.setDNS({ socketProtector?.invoke(it) ?: false }, uplink.dns)
            }
            runConfig(
                JSONObject()
                    .put("inbounds", JSONArray().put(inbound))
                    .put("outbounds", JSONArray().put(profile.outbound))
                    .put("log", JSONObject().put("loglevel", "none")),
            )
            return ProbeProxy(localPort, password)
        } catch (error: Exception) {
            stop()
            throw error
        }
    }

    @Synchronized fun start(
        service: VpnService,
        network: Network,
        dns: String,
        fd: Int,
        profile: ServerProfile,
    ) {
        // The protector is set before the controller and DNS hook are registered, so the core's
        // first dial is already protected.
        protectSockets(service, network)
        try {
            registerController()
            LibXray.setDNS({ socketProtector?.invoke(it) ?: false }, dns)
            runConfig(config(fd, profile))
        } catch (error: Exception) {
            stop()
            throw error
        }
    }

    @Synchronized private fun registerController() {
        if (controllerRegistered) return
        // Without an active protector, sockets are allowed only while the VPN is not running.
        LibXray.registerDialerController { socket ->
            socketProtector?.invoke(socket) ?: !DedVpnService.state.value.phase.running
        }
        controllerRegistered = true
    }

    private fun runConfig(config: JSONObject) {
        invoke("runXray", JSONObject().put("xrayJson", config.toString()))
        val state = invoke("getXrayState") as? JSONObject
        // A successful runXray is not enough on its own: if getXrayState does not report running,
        // this throws and the caller's catch stops the core.
        check(state?.optBoolean("running") == true)
    }

    private fun protectSockets(service: VpnService, network: Network) {
        // Protects the socket from the VPN and binds it to the given network.
        socketProtector = { socket ->
            runCatching {
                // The core's Long socket handle is treated as a file descriptor; any exception
                // from protect or bindSocket becomes false through getOrDefault.
                val fd = socket.toInt()
                if (!service.protect(fd)) {
                    false
                } else {
                    // fromFd works on a duplicate descriptor, so closing it in use leaves the
                    // core's socket open while the binding still applies.
                    ParcelFileDescriptor.fromFd(fd).use { pfd ->
                        network.bindSocket(pfd.fileDescriptor)
                    }
                    true
                }
            }.getOrDefault(false)
        }
    }

    @Synchronized fun stop() {
        // Stop the core before clearing protection and restoring the system resolver.
        runCatching { invoke("stopXray") }
        runCatching { LibXray.resetDNS() }
        socketProtector = null
    }

    /**
     * The TUN inbound takes the VPN descriptor through the xray.tun.fd environment entry and uses
     * TUN_MTU as its MTU.
     */
    private fun config(fd: Int, profile: ServerProfile) = JSONObject()
        .put("env", JSONObject().put("xray.tun.fd", fd.toString()))
        .put("log", JSONObject().put("loglevel", "none").put("access", "none").put("error", "none"))
        .put(
            "inbounds",
            JSONArray().put(
                JSONObject()
                    .put("tag", "android-tun")
                    .put("protocol", "tun")
                    .put("settings", JSONObject().put("name", "dedvpn").put("mtu", TUN_MTU)),
            ),
        )
        .put("outbounds", JSONArray().put(profile.outbound))

    private fun invoke(method: String, payload: JSONObject = JSONObject()): Any? {
        val request = JSONObject()
            .put("apiVersion", 3L)
            .put("method", method)
            .put("payload", payload)
        // A reply that is not valid JSON throws JSONException here, before the success check runs.
        val response = JSONObject(LibXray.invoke(request.toString()))
        if (!response.optBoolean("success")) {
            error("Ошибка Xray при обработке профиля.")
        }
        return response.opt("data")
    }
}
