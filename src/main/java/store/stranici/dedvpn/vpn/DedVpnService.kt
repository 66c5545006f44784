/*
 * Runs the app's VPN as a foreground Android service. Start, stop and check requests arrive as
 * intents, a network callback picks the best physical uplink, and a single worker thread opens the
 * tun interface and restarts the Xray core on it. After each start, a coroutine waits for the
 * system VPN network and times an HTTPS probe through it to choose between ON and UNVERIFIED.
 * Main-thread code owns most fields, and every start, switch or stop bumps the generation counter
 * so that queued worker tasks and posted callbacks drop themselves once superseded. Every phase
 * change goes through publish, which updates the process-wide state flow and the ongoing
 * notification.
 */
package store.stranici.dedvpn.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import store.stranici.dedvpn.MainActivity
import store.stranici.dedvpn.R
import store.stranici.dedvpn.Routing
import store.stranici.dedvpn.Settings
import store.stranici.dedvpn.profile.ProfileStore
import store.stranici.dedvpn.profile.ServerProfile

class DedVpnService : VpnService() {
    /**
     * Written on the worker thread and read by publish on the main thread, hence volatile;
     * closeTunnel clears it.
     */
    @Volatile private var activeProfile: ServerProfile? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Because there is only one thread, interface reopening, core restarts and tunnel closing
     * never overlap.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val connectivity by lazy { getSystemService(ConnectivityManager::class.java) }
    private val notifications by lazy { getSystemService(NotificationManager::class.java) }
    private val networkChanged = Runnable { updateUplink() }
    /**
     * Callbacks arrive on the main handler (see watchNetworks) and only reschedule a debounced
     * uplink check.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = scheduleUplinkCheck()
        override fun onLost(network: Network) = scheduleUplinkCheck()

        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities,
        ) = scheduleUplinkCheck()

        override fun onLinkPropertiesChanged(
            network: Network,
            linkProperties: LinkProperties,
        ) = scheduleUplinkCheck()
    }

    /**
     * The profile id the user asked for. Null means no connection is wanted, which makes
     * updateUplink return at once and lets stray start commands stop the service.
     */
    private var wantedProfile: String? = null
    private var currentUplink: Uplink? = null
    /**
     * Supersession token. For example, updateUplink queues work with id 5; if a network change
     * arrives before the worker runs, the counter becomes 6 and the id-5 task returns without
     * touching the core.
     */
    @Volatile private var generation = 0
    private var listenerRegistered = false
    private var probe: Job? = null
    private var tunnel: ParcelFileDescriptor? = null
    private var tunnelRouting: Routing? = null
    /**
     * True only between startNotice and finish, so publish never posts a notification outside
     * foreground mode.
     */
    private var foreground = false
    private var destroyed = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                val profileId = intent.getStringExtra(EXTRA_PROFILE)
                // A start without a profile id tears the service down with a message instead of
                // connecting; let turns the Unit result into the return code.
                if (profileId == null) return finish("Выберите профиль сервера.").let { START_NOT_STICKY }
                try {
                    // This must come first, because a service launched with startForegroundService
                    // has to call startForeground promptly.
                    startNotice()
                    wantedProfile = profileId
                    // Clearing the uplink together with force=true makes updateUplink rebuild even
                    // when the chosen network is unchanged.
                    currentUplink = null
                    publish(VpnPhase.STARTING, restartClock = true)
                    watchNetworks()
                    updateUplink(force = true)
                } catch (_: Exception) {
                    finish("Android не разрешил запуск VPN.")
                }
            }
            ACTION_STOP -> return finish().let { START_NOT_STICKY }
            // A check request only re-runs verification when a tunnel is already up; in every
            // other phase it is ignored.
            ACTION_CHECK -> if (state.value.phase in setOf(
                    VpnPhase.ON,
                    VpnPhase.UNVERIFIED,
                )
            ) {
                checkTunnel(generation)
            }
            else -> if (wantedProfile == null) stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    /**
     * Posted to main because finish mutates state that the main thread owns.
     */
    override fun onRevoke() = main.post { finish("Разрешение VPN отозвано в Android.") }.let { }

    override fun onDestroy() {
        // Set first so that a finish posted later, for example from onRevoke, returns instead of
        // queueing on the shut-down worker.
        destroyed = true
        pingUplink = null
        // Bumping the generation makes pending worker results and probes discard themselves.
        generation++
        main.removeCallbacks(networkChanged)
        if (listenerRegistered) connectivity.unregisterNetworkCallback(networkCallback)
        scope.cancel()
        // closeTunnel is queued behind any interface work in progress; shutdown still runs queued
        // tasks but accepts no new ones.
        worker.execute { closeTunnel() }
        worker.shutdown()
        // Resets the shared state so the UI doesn't keep showing a running phase for a dead
        // service.
        if (state.value.phase.running) _state.value = VpnState()
        super.onDestroy()
    }

    private fun watchNetworks() {
        if (listenerRegistered) return
        // Requiring NOT_VPN keeps the service's own tunnel from triggering uplink checks.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        connectivity.registerNetworkCallback(request, networkCallback, main)
        listenerRegistered = true
    }

    private fun scheduleUplinkCheck() {
        main.removeCallbacks(networkChanged)
        // Debounce: a burst of callbacks within 350 ms collapses into a single updateUplink call.
        main.postDelayed(networkChanged, 350)
    }

    /**
     * Ranks a candidate uplink, and validation outweighs everything else. A validated active Wi-Fi
     * scores 100+20+3=123, a validated inactive cellular network scores 102, and an unvalidated
     * active ethernet scores only 24.
     */
    private fun uplinkScore(network: Network, capabilities: NetworkCapabilities, active: Network?): Int {
        val validated = if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 100 else 0
        val activeBonus = if (network == active) 20 else 0
        val transport = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 4
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 3
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 2
            else -> 1
        }
        return validated + activeBonus + transport
    }

    private fun chooseUplink(): Uplink? {
        // Only non-VPN networks with the internet capability qualify; networks whose capabilities
        // are already gone are skipped.
        val candidates: List<Pair<Network, NetworkCapabilities>> =
            connectivity.allNetworks.mapNotNull { network ->
                val capabilities = connectivity.getNetworkCapabilities(network) ?: return@mapNotNull null
                if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                    !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                ) return@mapNotNull null
                network to capabilities
            }
        val active = connectivity.activeNetwork
        // With no candidates this returns null, which updateUplink turns into the WAITING phase.
        val uplink = candidates.maxByOrNull { (network, capabilities) -> uplinkScore(network, capabilities, active) }?.first
            ?: return null
        val address = connectivity.getLinkProperties(uplink)?.dnsServers
            ?.firstOrNull { !it.isLoopbackAddress && !it.isLinkLocalAddress }
            ?.hostAddress ?: "1.1.1.1"
        // IPv6 resolvers need brackets before the port.
        val dns = if (':' in address) "[$address]:53" else "$address:53"
        return Uplink(uplink, dns)
    }

    /**
     * Picks the uplink and, when it differs from the current one or force is set, restarts the
     * tunnel on it; network changes re-enter here through the debounced callback.
     */
    private fun updateUplink(force: Boolean = false) {
        val profileId = wantedProfile ?: return
        val next = chooseUplink()
        // Compares Uplink values with ==, so an unchanged network and DNS pair leaves the running
        // tunnel alone.
        if (!force && next == currentUplink) return
        val id = ++generation
        probe?.cancel()
        // Counts as a switch when replacing an earlier uplink or recovering from WAITING;
        // otherwise it is a first start.
        val switching = currentUplink != null || state.value.phase == VpnPhase.WAITING
        currentUplink = next
        pingUplink = next
        if (next == null) {
            publish(
                VpnPhase.WAITING,
                "Подключение восстановится после появления сети.",
                restartClock = false,
            )
            return
        }
        publish(if (switching) VpnPhase.SWITCHING else VpnPhase.STARTING)
        // Interface and core restarts run one at a time on the single worker thread.
        worker.execute {
            // A newer start, switch or stop has already run, so this task is stale.
            if (id != generation) return@execute
            var startError: String? = null
            try {
                // Reuses the loaded profile only while its id still matches, otherwise reads it
                // from the store; a missing profile becomes an error message and skips the
                // restart.
                val profile = activeProfile?.takeIf { it.id == profileId }
                    ?: ProfileStore.load(this).firstOrNull { it.id == profileId }
                    ?: run {
                        startError = "Профиль не найден. Добавьте сервер заново."
                        null
                    }
                if (profile != null) {
                    // The core is stopped before the interface is opened or reused, so it never
                    // reads a closed descriptor; it then receives the descriptor, the uplink
                    // network and the DNS address.
                    Xray.stop()
                    val fd = openInterface(next.network, Settings.load(this).routing)
                    Xray.start(this, next.network, next.dns, fd, profile)
                    activeProfile = profile
                }
            } catch (_: Exception) {
                startError = "Проверьте параметры сервера и попробуйте ещё раз."
            } catch (_: UnsatisfiedLinkError) {
                startError = "Ядро VPN не запустилось на этом устройстве."
            }
            main.post {
                if (id != generation) return@post
                // Any error ends the session through finish; success moves on to verifying the
                // tunnel.
                startError?.let { finish(it) } ?: checkTunnel(id)
            }
        }
    }

    /**
     * Returns the raw descriptor of the tun interface, while the ParcelFileDescriptor itself stays
     * held in tunnel.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    private fun openInterface(uplink: Network, routing: Routing): Int {
        val current = tunnel
        // With unchanged routing, the interface is kept and only moved onto the new underlying
        // network; a false result throws, and updateUplink reports it as a start error.
        if (current != null && routing == tunnelRouting) {
            check(setUnderlyingNetworks(arrayOf(uplink))) { "Check failed." }
            return current.fd
        }
        val builder = Builder()
            .setSession("DED VPN")
            .setMtu(TUN_MTU)
            .setUnderlyingNetworks(arrayOf(uplink))
            .addAddress(TUN_ADDRESS, 30)
            .addAddress("fd32:4d58:5241::1", 64)
            .addRoute("0.0.0.0", 0)
            .addRoute("::", 0)
            .addDnsServer("1.1.1.1")
            .also { routingBuilder -> routing.applyTo(routingBuilder, packageName) }
        // establish returns null without VPN permission, and checkNotNull turns that into an
        // exception. The old interface is closed only after the new one is stored, so tunnel never
        // points at a closed descriptor.
        return checkNotNull(builder.establish()) { "VPN permission unavailable" }.also {
            tunnel = it
            tunnelRouting = routing
            runCatching { current?.close() }
        }.fd
    }

    /**
     * Verifies a fresh tunnel: polls every 150 ms for up to 4 s until Android shows the VPN
     * network, then times an HTTPS request through it on the IO dispatcher.
     */
    private fun checkTunnel(id: Int) {
        probe?.cancel()
        publish(VpnPhase.CHECKING)
        probe = scope.launch {
            val network = withTimeoutOrNull(4_000) {
                var found = ownVpnNetwork()
                while (found == null) {
                    delay(150)
                    found = ownVpnNetwork()
                }
                found
            }
            if (network == null) Log.w(TAG, "Android VPN network not available for verification")
            val latency = network?.let {
                withContext(Dispatchers.IO) { verifyHttps(it) }
            }
            // Re-checked after the IO call, because a stop or switch may have happened while it
            // ran.
            if (id != generation) return@launch
            // Both a missing network and a failed request give a null latency and end in
            // UNVERIFIED; success publishes ON with the measured milliseconds.
            if (latency == null) {
                publish(
                    VpnPhase.UNVERIFIED,
                    "HTTPS через VPN не ответил. Проверьте сеть или профиль.",
                )
            } else {
                publish(VpnPhase.ON, delayMs = latency)
                trafficDetailsWanted.set(true)
            }
        }
    }

    /**
     * Picks this service's own interface out of all VPN networks by the tunnel's IPv4 address.
     */
    private fun ownVpnNetwork(): Network? = connectivity.allNetworks.firstOrNull { network: Network ->
        val capabilities = connectivity.getNetworkCapabilities(network)
        capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true &&
            connectivity.getLinkProperties(network)?.linkAddresses?.any { link: LinkAddress ->
                link.address.hostAddress == TUN_ADDRESS
            } == true
    }

    /**
     * Tries each endpoint in turn and returns the elapsed milliseconds of the first one that
     * answers 204, or null if none does.
     */
    private fun verifyHttps(network: Network): Long? {
        for (endpoint in listOf(
            "https://www.gstatic.com/generate_204",
            "https://cp.cloudflare.com/generate_204",
        )) try {
            val start = SystemClock.elapsedRealtime()
            // Network.openConnection binds the request to the given network, so it travels through
            // the tunnel rather than the default route.
            val connection = network.openConnection(URL(endpoint)) as HttpURLConnection
            try {
                // With redirects off, a redirecting response is not 204 and counts as a failure.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 3_500
                connection.readTimeout = 3_500
                connection.useCaches = false
                connection.setRequestProperty("Connection", "close")
                if (connection.responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    return SystemClock.elapsedRealtime() - start
                }
            } finally {
                connection.disconnect()
            }
        } catch (error: Throwable) {
            // Logs at most four class names along the cause chain, joined with " / ".
            val detail = generateSequence<Throwable>(error) { it.cause }
                .take(4)
                .joinToString(" / ") { it.javaClass.simpleName }
            Log.d(TAG, "HTTPS verification failed: $detail")
        }
        return null
    }

    /**
     * Tears the session down: a null detail ends in OFF, while a message ends in ERROR carrying
     * that text.
     */
    private fun finish(detail: String? = null) {
        // After onDestroy the worker is shut down, so nothing more is done.
        if (destroyed) return
        wantedProfile = null
        currentUplink = null
        pingUplink = null
        // The new generation makes any in-flight start result and probe drop themselves before the
        // tunnel closes.
        val id = ++generation
        probe?.cancel()
        publish(VpnPhase.STOPPING)
        // Closing goes through the worker, so it waits for any interface or core work already
        // running.
        worker.execute {
            closeTunnel()
            main.post {
                // If a start arrived while the tunnel was closing, the start wins and this stale
                // finish neither leaves foreground mode nor stops the service.
                if (id != generation) return@post
                stopForeground(STOP_FOREGROUND_REMOVE)
                foreground = false
                publish(if (detail == null) VpnPhase.OFF else VpnPhase.ERROR, detail)
                stopSelf()
            }
        }
    }

    /**
     * Runs only on the worker thread, and stops the core before closing the descriptor it uses.
     */
    private fun closeTunnel() {
        if (tunnel != null) {
            Xray.stop()
            runCatching { tunnel?.close() }
            tunnel = null
            tunnelRouting = null
        }
        // Cleared even when there is no tunnel, so the next start reloads the profile from the
        // store.
        activeProfile = null
    }

    private fun publish(
        phase: VpnPhase,
        detail: String? = null,
        delayMs: Long? = null,
        restartClock: Boolean = false,
    ) {
        // Sets startedAt for the connection timer. Phases whose running flag is false, plus
        // STOPPING and WAITING, have none; restartClock or SWITCHING resets it to now; other
        // phases keep the previous value, so the chain STARTING, CHECKING, ON keeps one start
        // time.
        val start = if (!phase.running || phase == VpnPhase.STOPPING || phase == VpnPhase.WAITING) null
        else if (restartClock || phase == VpnPhase.SWITCHING) SystemClock.elapsedRealtime()
        else state.value.startedAt ?: SystemClock.elapsedRealtime()
        _state.value = VpnState(
            phase = phase,
            detail = detail,
            delayMs = delayMs,
            profileId = wantedProfile,
            profileName = activeProfile?.displayName,
            startedAt = start,
        )
        // While in foreground mode, the notification text follows the phase title.
        if (foreground) notifications.notify(NOTIFICATION_ID, notice(phase.title))
    }

    private fun startNotice() {
        notifications.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Подключение DED VPN",
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        val notification = notice(VpnPhase.STARTING.title)
        // Android 14 and later need a foreground service type, and the system-exempted type is
        // passed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        foreground = true
    }

    private fun notice(title: String): Notification {
        // The distinct request codes 0 and 1 keep the open and stop pending intents apart.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, DedVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // The notification is ongoing, so it cannot be swiped away, and its action sends
        // ACTION_STOP back to this service.
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_vpn)
            .setContentTitle("DED VPN")
            .setContentText(title)
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Отключить", stop).build())
            .build()
    }

    companion object {
        private const val TAG = "DEDVpn"
        private const val ACTION_START = "store.stranici.dedvpn.START"
        private const val ACTION_STOP = "store.stranici.dedvpn.STOP"
        private const val ACTION_CHECK = "store.stranici.dedvpn.CHECK"
        private const val EXTRA_PROFILE = "profile"
        private const val CHANNEL_ID = "vpn_connection"
        private const val NOTIFICATION_ID = 10

        /**
         * Process-wide state shared with the UI; only this service writes it.
         */
        private val _state = MutableStateFlow(VpnState())
        val state: StateFlow<VpnState> = _state.asStateFlow()

        /**
         * The current uplink, read by other code; only the service sets it, and it is null
         * whenever no tunnel is wanted.
         */
        var pingUplink: Uplink? = null
            private set

        /** Set when a tunnel is verified ON; the next needsTrafficDetails call takes it. */
        private val trafficDetailsWanted = AtomicBoolean(false)

        /**
         * True once after each verified connection, so the app refreshes the subscription's traffic
         * counters one time for it.
         */
        fun needsTrafficDetails(): Boolean = trafficDetailsWanted.getAndSet(false)

        /**
         * Uses startForegroundService, which is why onStartCommand calls startNotice before
         * anything else.
         */
        fun start(context: Context, profileId: String) {
            context.startForegroundService(
                Intent(context, DedVpnService::class.java)
                    .setAction(ACTION_START)
                    .putExtra(EXTRA_PROFILE, profileId),
            )
        }

        fun stop(context: Context) {
            context.startService(
                Intent(context, DedVpnService::class.java).setAction(ACTION_STOP),
            )
        }

        /**
         * Asks a running service to re-verify its tunnel; onStartCommand decides which phases
         * respond.
         */
        fun check(context: Context) {
            context.startService(
                Intent(context, DedVpnService::class.java).setAction(ACTION_CHECK),
            )
        }
    }
}
