/*
 * Serves probe requests from bound clients through a Messenger. Each message is read on the main
 * looper, then the probe runs in an IO coroutine. The request kind decides between per-profile
 * ping times and a web-service check through one profile. All probes share one companion-level
 * mutex. The reply echoes the request code and carries a long array, or no array when any step
 * failed.
 */
package store.stranici.dedvpn.vpn

import android.content.Intent
import android.net.Network
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

import store.stranici.dedvpn.profile.ServerProfile

class PingService : VpnService() {
    private val worker = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Request 1 pings the given profiles, request 2 checks web services through a single profile.
    private val inbox = Messenger(Handler(Looper.getMainLooper()) { message ->
        if (message.what !in listOf(1, 2)) return@Handler false
        // These fields are copied before launching because Android recycles the message once the
        // handler returns.
        val request = message.what
        val replyTo = message.replyTo
        val data = message.data
        worker.launch {
            val result = runCatching {
                // A missing list becomes empty, so a ping request without profiles still gets a
                // reply.
                val profiles = data.getStringArrayList(
                    "profiles",
                )
                    .orEmpty()
                    .map { ServerProfile.fromJson(JSONObject(it)) }
                val uplink = getUplink(data)
                probeLock.withLock {
                    if (request == 1) {
                        // Null ping results become -1, so every profile keeps its place in the
                        // reply array.
                        Xray.ping(
                            this@PingService,
                            uplink,
                            profiles,
                            requireNotNull(data.getString("target")),
                        ).map { it ?: -1L }.toLongArray()
                    } else {
                        // single() throws unless exactly one profile was sent, which ends as a
                        // null result; two services give [status0, delay0, status1, delay1], with
                        // -1 for missing values.
                        checkServices(uplink, profiles.single())
                            .flatMap { service ->
                                listOf(
                                    (service.status ?: -1).toLong(),
                                    service.delayMs ?: -1L,
                                )
                            }
                            .toLongArray()
                    }
                }
            }.getOrNull()
            val reply = Message.obtain(null, request).apply {
                this.data = Bundle().apply { putLongArray("result", result) }
            }
            // If the client has gone away, send fails and the failure is dropped.
            runCatching { replyTo.send(reply) }
        }
        true
    })

    override fun onBind(intent: Intent?): IBinder = inbox.binder

    override fun onDestroy() {
        // Cancels probes still in flight when the service is unbound and destroyed.
        worker.cancel()
        super.onDestroy()
    }

    private suspend fun checkServices(
        uplink: Uplink?,
        profile: ServerProfile,
    ): List<ServiceResult> {
        val proxy = Xray.startProbeProxy(this, uplink, profile)
        return try {
            coroutineScope {
                WebService.entries.map { service ->
                    async { checkWebService(proxy, service) }
                }.awaitAll()
            }
        } finally {
            // Runs even when a check throws, so the started proxy is always stopped.
            Xray.stop()
        }
    }

    private fun getUplink(args: Bundle): Uplink? {
        val network = args.getParcelable<Network>("network") ?: return null
        // A network given without a dns string throws here, so the whole request replies with no
        // result.
        return Uplink(network, requireNotNull(args.getString("dns")))
    }

    companion object {
        /**
         * Lives in the companion, so probes run one at a time even across service instances.
         */
        val probeLock = Mutex()
    }
}
