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
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class PingService : VpnService() {
    private val worker = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // PROBE pings the given profiles, SERVICES checks web services through a single profile.
    private val inbox = Messenger(Handler(Looper.getMainLooper()) { message ->
        if (message.what !in listOf(PROBE, SERVICES)) return@Handler false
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
                    PROFILES,
                )
                    .orEmpty()
                    .map { ServerProfile.fromJson(JSONObject(it)) }
                val uplink = getUplink(data)
                probeLock.withLock {
                    if (request == PROBE) {
                        // Null ping results become -1, so every profile keeps its place in the
                        // reply array.
                        Xray.ping(
                            this@PingService,
                            uplink,
                            profiles,
                            requireNotNull(data.getString(TARGET)),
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
                this.data = Bundle().apply { putLongArray(RESULT, result) }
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
        val network = args.getParcelable<Network>(NETWORK) ?: return null
        // A network given without a dns string throws here, so the whole request replies with no
        // result.
        return Uplink(network, requireNotNull(args.getString(DNS)))
    }

    companion object {
        /**
         * Lives in the companion, so probes run one at a time even across service instances.
         */
        val probeLock = Mutex()
    }
}

/*
 * Asks PingService, over Messenger IPC, to probe server profiles, and turns its long-array reply
 * into ping times per profile or results per web service. Both public functions go through
 * runProbe. runProbe binds the service and sends one message carrying the profiles as JSON
 * strings, plus the target, network and DNS. It then waits for a reply handled on the main looper
 * and unbinds. Every exit path runs through one finish routine, so unbinding and resuming each
 * happen at most once.
 */
/**
 * The message code picks the operation, and the meaning of the reply array depends on it.
 */
private const val PROBE = 1
private const val SERVICES = 2
private const val PROFILES = "profiles"
private const val TARGET = "target"
private const val NETWORK = "network"
private const val DNS = "dns"
private const val RESULT = "result"

private const val PING_OVERALL_TIMEOUT_MS = 17_000L

// Pings every profile through a single request to the probe service. Returns one value per
// profile, in order, or null where that profile failed. If the service gives no usable reply
// (failure, wrong length, or no answer within [PING_OVERALL_TIMEOUT_MS]) every value is null.
suspend fun pingServers(
    context: Context,
    uplink: Uplink?,
    profiles: List<ServerProfile>,
    target: String,
): List<Long?> {
    // All-null fallback with one slot per profile; an empty profile list gives an empty list.
    val results = List<Long?>(profiles.size) { null }
    val response = runProbe(context, uplink, profiles, PROBE, target) ?: return results
    // Example: three profiles and the reply [120, -1, 85] give [120, null, 85], while a
    // two-element reply falls back to all nulls.
    return response.takeIf { it.size == profiles.size }
        ?.map { if (it < 0L) null else it }
        ?: results
}

// Runs the service checks for one profile. The reply holds two values per service, interleaved
// in WebService order: the HTTP status (kept only if in 200..599) and a time (kept only if not
// negative).
suspend fun checkServerServices(
    context: Context,
    uplink: Uplink?,
    profile: ServerProfile,
): Map<WebService, ServiceResult> {
    val response = runProbe(context, uplink, listOf(profile), SERVICES)
    return WebService.entries.associateWith { service ->
        val code = response?.getOrNull(service.ordinal * 2)?.toInt()?.takeIf { it in 200..599 }
        val ms = response?.getOrNull(service.ordinal * 2 + 1)?.takeIf { it >= 0 }
        ServiceResult(code, ms)
    }
}

// Binds PingService, sends [operation] (PROBE / SERVICES) with the profiles, waits for the reply
// and unbinds again. Returns the reply bundle's "result" long array (its meaning depends on
// [operation]), or null on failure or timeout.
private suspend fun runProbe(
    context: Context,
    uplink: Uplink?,
    profiles: List<ServerProfile>,
    operation: Int,
    target: String? = null,
): LongArray? = withTimeoutOrNull(PING_OVERALL_TIMEOUT_MS) {
    suspendCancellableCoroutine { cont ->
        val main = Handler(Looper.getMainLooper())
        // Clearing this before unbinding makes a second finish call skip unbindService.
        var bound = false
        lateinit var connection: ServiceConnection
        // Reply, disconnect, null binding, send failure, bind failure and cancellation can all
        // call this; the isActive check prevents a second resume.
        fun finish(response: LongArray?) {
            if (bound) {
                bound = false
                context.unbindService(connection)
            }
            if (cont.isActive) cont.resume(response)
        }

        // The handler runs on the main looper, the same thread as the ServiceConnection callbacks
        // and the posted cancellation, so bound needs no locking.
        val reply = Messenger(Handler(Looper.getMainLooper()) { msg ->
            finish(msg.data.getLongArray(RESULT))
            true
        })
        connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                // Sends nothing if the wait already timed out or was cancelled.
                if (!cont.isActive) return
                try {
                    Messenger(binder).send(Message.obtain(null, operation).apply {
                        replyTo = reply
                        data = Bundle().apply {
                            putStringArrayList(
                                PROFILES,
                                ArrayList(profiles.map { it.toJson().toString() }),
                            )
                            putString(TARGET, target)
                            putParcelable(NETWORK, uplink?.network)
                            putString(DNS, uplink?.dns)
                        }
                    })
                } catch (_: Exception) { finish(null); return }
            }
            override fun onServiceDisconnected(name: ComponentName) { finish(null) }
            override fun onNullBinding(name: ComponentName) { finish(null) }
        }
        bound = context.bindService(
            Intent(context, PingService::class.java),
            connection,
            Context.BIND_AUTO_CREATE,
        )
        // Unbinding is skipped here because bound is false.
        if (!bound) {
            finish(null)
        }

        // A timeout from withTimeoutOrNull cancels here, and finish is posted so that unbinding
        // happens on the main thread.
        cont.invokeOnCancellation {
            main.post { finish(null) }
        }
    }
}
