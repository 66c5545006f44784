/*
 * Android's part for the VPN jobs and no more: DedVpnService gets the intents the app sent, the
 * tun builder records what it is given and establishes a descriptor, ConnectivityManager reports
 * the uplink and, once established, the VPN network, and Network.openConnection reaches the
 * stand-in verify endpoint. Every phase the service publishes is kept in phases.
 */
package store.stranici.dedvpn

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities.*
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.net.InetAddress
import java.net.URL
import java.net.URLConnection
import java.time.Duration
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import libXray.LibXray
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import store.stranici.dedvpn.profile.ProfileStore
import store.stranici.dedvpn.profile.ServerProfile
import store.stranici.dedvpn.profile.importProfile
import store.stranici.dedvpn.vpn.DedVpnService
import store.stranici.dedvpn.vpn.VpnPhase
import store.stranici.dedvpn.vpn.VpnState

/**
 * A JUnit rule: before() resets the shadows' shared state and installs apps, profiles and a Wi-Fi
 * uplink, and after() stops the VPN and tears the service down.
 */
class VpnHarness : ExternalResource() {
    lateinit var de: ServerProfile; lateinit var nl: ServerProfile
    /**
     * Created by the first delivered intent and reused, so every later start reaches the same
     * service instance.
     */
    var controller: ServiceController<DedVpnService>? = null
    /**
     * Filled by the collector started in before(), in the order the states are seen.
     */
    val phases = mutableListOf<VpnState>()
    /**
     * Synchronized so an icon's draw call can add to it from any thread.
     */
    val drawn: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    /**
     * Incremented for each startCommand, so each start gets its own id.
     */
    private var startId = 0
    private lateinit var collector: Job

    override fun before() {
        // Tun and Core keep their records in companions that outlive a test, so they are cleared
        // first.
        Tun.tuns.clear(); Tun.showVpn = true; Core.configs.clear()
        connectivity.clearAllNetworks()
        // Network 0 is a validated Wi-Fi uplink whose DNS server is 192.168.1.1.
        uplink(0, TRANSPORT_WIFI, link = dns("192.168.1.1"))
        install("ru.sberbankmobile", "СберБанк"); install("org.telegram.messenger", "Telegram")
        de = profile("de", "🇩🇪 Германия"); nl = profile("nl", "🇳🇱 Нидерланды")
        // commit writes synchronously, so de is already selected when the test starts.
        app.getSharedPreferences("ui", 0).edit().putString("selectedProfile", de.id).commit()
        // Unconfined collects without dispatching, so each state is appended as it is set rather
        // than after a looper turn.
        collector = CoroutineScope(Dispatchers.Unconfined).launch { DedVpnService.state.collect { phases += it } }
    }

    override fun after() {
        // Stops a VPN left running and waits for OFF before the service is destroyed.
        if (DedVpnService.state.value.phase != VpnPhase.OFF) { DedVpnService.stop(app); until(VpnPhase.OFF) }
        controller?.destroy(); collector.cancel()
    }

    /**
     * The host becomes "<host>.vpn.example", and the imported profile is added to the store at
     * once.
     */
    private fun profile(host: String, name: String) =
        importProfile(name, vless("$host.vpn.example", name)).also { ProfileStore.add(app, it) }

    /** An installed launcher app with an icon that notes when it is drawn. */
    fun install(pkg: String, label: String) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main).nonLocalizedLabel = label
        // The MAIN/LAUNCHER filter makes the package show up in queries for launchable apps.
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // A transparent drawable whose only job is to record its package when drawn.
        pm.setApplicationIcon(pkg, object : ColorDrawable(0) {
            override fun draw(canvas: Canvas) { drawn += pkg }
        })
    }

    /** VPN consent given earlier and notifications allowed. */
    fun consented() {
        // A null prepare result makes VpnService.prepare report that consent was already given.
        ShadowVpnService.setPrepareResult(null); shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
    }

    /** Starts DedVpnService with each intent the app sent. */
    fun deliver() {
        while (true) {
            // Drains the queue of started-service intents; intents for other services are skipped.
            val intent = shadowOf(app).nextStartedService ?: return
            if (intent.component?.className != DedVpnService::class.java.name) continue
            val service = controller ?: Robolectric.buildService(DedVpnService::class.java).create().also { controller = it }
            service.withIntent(intent).startCommand(0, ++startId)
        }
    }

    fun until(vararg phase: VpnPhase) = until {
        // Fails at once on ERROR unless ERROR is one of the awaited phases, printing the whole
        // state.
        DedVpnService.state.value.phase.also { check(it != VpnPhase.ERROR || it in phase) { "${DedVpnService.state.value}" } } in phase
    }

    /** Runs the main looper, the service's worker and the intents until the condition holds. */
    fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // Intents sent before the call are delivered before the first check.
        deliver()
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out in ${DedVpnService.state.value}" }
            // Advances the looper's clock by 50 ms; the sleep then gives real threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
            deliver()
        }
    }

    /**
     * Records each setting passed to the builder and returns the real builder, so chained calls
     * keep working.
     */
    @Implements(VpnService.Builder::class)
    class Tun {
        @RealObject lateinit var real: VpnService.Builder
        val addresses = mutableListOf<String>(); val routes = mutableListOf<String>()
        val allowed = mutableListOf<String>(); val disallowed = mutableListOf<String>()
        var fd: ParcelFileDescriptor? = null

        @Implementation fun addAddress(a: String, p: Int) = real.also { addresses += "$a/$p" }
        @Implementation fun addRoute(a: String, p: Int) = real.also { routes += "$a/$p" }
        @Implementation fun addDnsServer(a: String) = real
        /**
         * getPackageInfo throws for a package that is not installed, so naming an unknown app
         * fails here too.
         */
        @Implementation fun addAllowedApplication(p: String) = real.also { installed(p); allowed += p }
        @Implementation fun addDisallowedApplication(p: String) = real.also { installed(p); disallowed += p }
        private fun installed(p: String) = RuntimeEnvironment.getApplication().packageManager.getPackageInfo(p, 0)

        /** A descriptor of a temp file; its number is read from /proc, as the JVM keeps it private. */
        @Implementation fun establish(): ParcelFileDescriptor {
            val file = File.createTempFile("tun", null)
            val raf = RandomAccessFile(file, "rw")
            // Finds which /proc/self/fd entry links to the temp file; this needs a Linux /proc.
            val number = File("/proc/self/fd").listFiles()!!.first {
                runCatching { Files.readSymbolicLink(it.toPath()).toString() == file.path }.getOrDefault(false)
            }.name.toInt()
            fd = object : ParcelFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)) {
                // Reports the descriptor number found above instead of the wrapped one's.
                override fun getFd() = number
                override fun close() = raf.close()
            }
            tuns += this
            // With showVpn off, a test can establish a tunnel without the VPN network appearing.
            if (showVpn) vpnUp()
            return fd!!
        }

        companion object { val tuns = CopyOnWriteArrayList<Tun>(); var showVpn = true }
    }

    @Implements(VpnService::class)
    class Vpn : ShadowVpnService() {
        /**
         * Accepts any underlying networks and reports success without recording them.
         */
        @Implementation fun setUnderlyingNetworks(networks: Array<Network>?) = true
    }

    @Implements(Network::class)
    class Net : ShadowNetwork() {
        /**
         * Opens the URL directly, without binding to this network.
         */
        @Implementation fun openConnection(url: URL): URLConnection = url.openConnection()
    }

    /** Keeps every Xray config the core was asked to run. */
    @Implements(LibXray::class)
    class Core {
        @Implementation fun invoke(request: String): String {
            // Only runXray requests are recorded, as the xrayJson string from their payload parsed
            // into JSON.
            JSONObject(request).takeIf { it.optString("method") == "runXray" }
                ?.let { configs += JSONObject(it.getJSONObject("payload").getString("xrayJson")) }
            // Direct calls the real LibXray.invoke, so the core still does its work after being
            // recorded.
            return reflector(Direct_::class.java, LibXray).invoke(request)
        }
        @ForType(LibXray::class) interface Direct_ { @Direct fun invoke(request: String): String }
        companion object { val configs = CopyOnWriteArrayList<JSONObject>() }
    }

    companion object {
        val app: Application get() = ApplicationProvider.getApplicationContext()
        /**
         * Id 100 keeps the VPN network apart from uplinks created with small ids.
         */
        val vpn: Network = ShadowNetwork.newInstance(100)
        val connectivity get() = shadowOf(app.getSystemService(ConnectivityManager::class.java))

        /** Reports a network as Android would: default capabilities plus these, less drop, and its link properties. */
        fun report(network: Network, transports: List<Int>, capabilities: List<Int>, drop: Int? = null, link: LinkProperties? = null) {
            val caps = ShadowNetworkCapabilities.newInstance()
            val shadow = Shadow.extract<ShadowNetworkCapabilities>(caps)
            transports.forEach(shadow::addTransportType); capabilities.forEach(shadow::addCapability)
            drop?.let(shadow::removeCapability)
            // The network is added first, then its link properties, and then the capabilities.
            connectivity.addNetwork(network, null)
            link?.let { connectivity.setLinkProperties(network, it) }
            connectivity.setNetworkCapabilities(network, caps)
        }

        /** Android shows the established tunnel as a VPN network holding the tun address. */
        fun vpnUp() = report(vpn, listOf(TRANSPORT_VPN), listOf(NET_CAPABILITY_INTERNET), NET_CAPABILITY_NOT_VPN, LinkProperties().apply {
            addLinkAddress(LinkAddress(InetAddress.getByName("172.31.253.1"), 30)) })

        fun dns(vararg servers: String) = LinkProperties().apply { setDnsServers(servers.map(InetAddress::getByName)) }

        fun uplink(id: Int, transport: Int, validated: Boolean = true, link: LinkProperties? = null) =
            ShadowNetwork.newInstance(id).also {
                // VALIDATED is added only when validated is true, giving an uplink that is up but
                // not validated otherwise.
                report(it, listOf(transport), listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_NOT_VPN, NET_CAPABILITY_NOT_VCN_MANAGED) +
                    if (validated) listOf(NET_CAPABILITY_VALIDATED) else emptyList(), link = link)
            }

        /** Takes a network away and tells the registered callbacks. */
        fun lose(network: Network) {
            connectivity.removeNetwork(network)
            // Removing the network alone does not call the callbacks, so onLost is sent to each of
            // them directly.
            connectivity.networkCallbacks.forEach { it.onLost(network) }
        }
    }
}
