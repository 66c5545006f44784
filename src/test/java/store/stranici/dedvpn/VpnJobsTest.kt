/*
 * Drives MainActivity through a Compose rule under Robolectric and checks the VPN flow end to end.
 * Shadows replace the VPN builder, network and tun, and the libXray library is instrumented. Each
 * test taps and reads Russian UI text, then checks three things: the phase in DedVpnService.state,
 * the tuns the shadow records, and the JSON configs handed to the core. The phases a run went
 * through are read back from device.phases, and the core's view comes from LibXray's own JSON
 * state call.
 */
package store.stranici.dedvpn

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.NetworkCapabilities.*
import android.net.VpnService
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import libXray.LibXray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService
import store.stranici.dedvpn.VpnHarness.Companion.app
import java.net.InetAddress
import store.stranici.dedvpn.VpnHarness.Companion.dns
import store.stranici.dedvpn.VpnHarness.Companion.lose
import store.stranici.dedvpn.VpnHarness.Companion.report
import store.stranici.dedvpn.VpnHarness.Companion.uplink
import store.stranici.dedvpn.VpnHarness.Core
import store.stranici.dedvpn.VpnHarness.Tun
import store.stranici.dedvpn.profile.ProfileStore
import store.stranici.dedvpn.vpn.DedVpnService
import store.stranici.dedvpn.vpn.Uplink
import store.stranici.dedvpn.vpn.VpnPhase.*

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2000dp", shadows = [Tun::class, VpnHarness.Vpn::class, VpnHarness.Net::class, Core::class], instrumentedPackages = ["libXray"])
class VpnJobsTest {
    // Used both as a rule in the chain and directly by the tests, for waiting on phases,
    // delivering queued work and reading what it recorded.
    private val device = VpnHarness()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(Harness()).around(device).around(compose)

    // Matches on a substring and fails the test if no such node appears within 15 seconds. For
    // example, "00:0" matches a timer showing 00:07.
    private fun see(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    // Unlike see, this needs exactly one node whose whole text equals the argument. Waiting for
    // idle after the click lets the next step see the recomposed screen.
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick().also { compose.waitForIdle() }
    // Answers the pending activity-for-result, which is the system VPN consent, with OK or
    // CANCELED. After OK, prepare is set to return null so later connects count as already
    // consented.
    private fun consent(ok: Boolean) = shadowOf(compose.activity).run {
        receiveResult(nextStartedActivityForResult.intent, if (ok) RESULT_OK else RESULT_CANCELED, null)
        if (ok) ShadowVpnService.setPrepareResult(null)
        compose.waitForIdle()
    }
    // Skips the consent dialog, so callers must have given consent first with device.consented().
    private fun connect() { see("🇩🇪 Германия"); tap("Подключить"); device.until(ON) }
    private val state get() = DedVpnService.state.value
    // Asks the core through the same JSON API the app uses and returns the "data" object. In the
    // stub core that object holds running, tunFd and inbound.
    private val core get() = JSONObject(LibXray.invoke("""{"method":"getXrayState"}""")).getJSONObject("data")

    /** Consent, notification permission, tun with app routing, core, verified ON with delay and timer; another server reconnects. */
    @Test
    fun connectAndSwitchServer() {
        see("🇩🇪 Германия"); tap("Подключить"); consent(true)
        // After the VPN consent, the app must ask for exactly one runtime permission,
        // POST_NOTIFICATIONS.
        val ask = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(POST_NOTIFICATIONS), ask.requestedPermissions.toList())
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // Granting on the shadow does not call the activity back, so the grant result is delivered
        // by hand.
        compose.activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        device.until(ON)
        see("VPN подключён"); see("${state.delayMs} мс"); see("00:0")
        val tun = Tun.tuns.single()
        // The tun gets a /30 IPv4 and a /64 IPv6 address and default routes for both families. The
        // one disallowed package comes from the default routing.
        assertEquals(listOf("172.31.253.1/30", "fd32:4d58:5241::1/64"), tun.addresses)
        assertEquals(listOf("0.0.0.0/0", "::/0"), tun.routes)
        assertEquals(listOf("ru.sberbankmobile"), tun.disallowed)
        val config = Core.configs.single()
        // The tun descriptor must reach the core as a string in env "xray.tun.fd", and the core
        // must report the same number back.
        assertEquals("${tun.fd!!.fd}", config.getJSONObject("env").getString("xray.tun.fd"))
        assertEquals(tun.fd!!.fd, core.getInt("tunFd"))
        val inbound = config.getJSONArray("inbounds").getJSONObject(0)
        assertEquals("tun" to 1500, inbound.getString("protocol") to inbound.getJSONObject("settings").getInt("mtu"))
        assertEquals(device.de.outbound.toString(), config.getJSONArray("outbounds").getJSONObject(0).toString())
        // Moves the main looper 65 s and the Compose clock 2 s, so the timer passes a minute: 65 s
        // shows as 01:05, which "01:0" matches.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65)); compose.mainClock.advanceTimeBy(2_000)
        see("01:0")

        tap("Серверы"); tap("🇳🇱 Нидерланды"); device.until { state.profileId == device.nl.id && state.phase == ON }
        assertEquals("🇳🇱 Нидерланды", state.profileName); see("подключён")
        // Switching servers keeps the first tun; only a new core config is written.
        assertEquals(1, Tun.tuns.size)
        assertEquals(device.nl.outbound.toString(), Core.configs.last().getJSONArray("outbounds").getJSONObject(0).toString())
    }

    /** Without the VPN network the tunnel stays unverified; checking again once it shows gives ON. */
    @Test
    fun unverifiedThenCheckAgain() {
        // Hiding the VPN network makes the check fail, so the connect ends in UNVERIFIED instead
        // of ON.
        device.consented(); Tun.showVpn = false
        see("🇩🇪 Германия"); tap("Подключить"); device.until(UNVERIFIED)
        see("Связь не подтверждена"); see("HTTPS через VPN не ответил. Проверьте сеть или профиль."); see("00:0")
        VpnHarness.vpnUp()
        tap("Проверить подключение"); device.until(ON)
        see("VPN подключён")
        // Checking again verifies the existing tunnel and builds no second tun.
        assertEquals(1, Tun.tuns.size)
    }

    /** Disconnect from the home screen, then from the notification's action. */
    @Test
    fun disconnect() {
        device.consented(); connect()
        tap("Отключить"); device.until(OFF)
        see("VPN отключён")
        assertFalse(core.getBoolean("running"))
        tap("Подключить"); device.until(ON)
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Notification 10 carries a "Отключить" action. Sending its PendingIntent must stop the
        // VPN and cancel the notification.
        notices.getNotification(10).actions.single { it.title == "Отключить" }.actionIntent.send()
        device.until(OFF)
        see("VPN отключён")
        assertNull(notices.getNotification(10))
        assertFalse(core.getBoolean("running"))
    }

    /** The Apps page lists installed apps with icons; "all except selected" plus the Russian apps is saved and restarts the running tunnel. */
    @Test
    fun appRouting() {
        device.consented(); connect()
        tap("Настройки"); tap("Кроме выбранных")
        tap("Только выбранные"); see("Telegram")
        // In "only selected" mode the button that adds the Russian apps is not offered.
        compose.onNodeWithText("Добавить российские приложения").assertDoesNotExist()
        tap("Кроме выбранных")
        see("СберБанк"); see("В списке DED VPN")
        // Waits until icons have been drawn for exactly these two packages.
        compose.waitUntil(5_000) { device.drawn == setOf("ru.sberbankmobile", "org.telegram.messenger") }
        tap("СберБанк"); tap("Telegram"); tap("Добавить российские приложения"); tap("Сохранить")
        val routing = Settings.load(app).routing
        assertEquals(RoutingMode.EXCEPT, routing.mode)
        assertEquals(getDefaultDirectApps() + "org.telegram.messenger", routing.excluded)
        // Saving while ON restarts the tunnel, which builds a second tun with the new lists.
        device.until { Tun.tuns.size == 2 && state.phase == ON }
        assertEquals(emptyList<String>(), Tun.tuns.last().allowed)
        assertEquals(listOf("org.telegram.messenger", "ru.sberbankmobile"), Tun.tuns.last().disallowed)
    }

    /** Connect refusals: consent refused, a start without a profile, a profile removed meanwhile, "only selected" with no installed app. */
    @Test
    fun refusals() {
        see("🇩🇪 Германия"); tap("Подключить"); consent(false)
        see("Разрешите VPN в системном окне, чтобы подключиться.")
        // A refused consent must leave no controller behind.
        device.deliver(); assertNull(device.controller)
        // A bare START intent with no profile chosen must end in ERROR.
        app.startService(Intent(app, DedVpnService::class.java).setAction("store.stranici.dedvpn.START"))
        device.until(ERROR)
        see("Выберите профиль сервера.")
        device.consented()
        // "Only selected" with nothing but an uninstalled app is refused before any tun is built
        // or the core starts, matching the exception checked in routingApplyTo.
        Settings.load(app).copy(routing = Routing(RoutingMode.ONLY, included = setOf("com.removed.app"))).save(app)
        tap("Подключить"); device.until(ERROR)
        assertEquals(emptyList<Tun>(), Tun.tuns)
        assertFalse(core.getBoolean("running"))
        // The profile is removed right after the tap, so the start finds it missing.
        tap("Подключить"); ProfileStore.remove(app, device.de.id); device.until(ERROR)
        see("Профиль не найден. Добавьте сервер заново.")
    }

    /** Uplink choice and score, its DNS, switching and WAITING; the timer kept through a start, reset on a switch, none while waiting or off. */
    @Test
    fun uplinkAndTimer() {
        device.consented()
        val cellular = uplink(0, TRANSPORT_CELLULAR, link = dns("127.0.0.53", "fe80::1", "2001:db8::53"))
        val wifi = uplink(5, TRANSPORT_WIFI, link = dns("10.0.0.1"))
        val ethernet = uplink(6, TRANSPORT_ETHERNET, validated = false)
        // Networks 7 and 8 differ from the usable ones in their capabilities. The later checks
        // show pingUplink only ever lands on cellular, Wi-Fi or Ethernet, so these two must never
        // be chosen.
        report(ShadowNetwork.newInstance(7), listOf(TRANSPORT_ETHERNET), listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED), NET_CAPABILITY_NOT_VPN)
        report(ShadowNetwork.newInstance(8), listOf(TRANSPORT_ETHERNET), listOf(NET_CAPABILITY_NOT_VPN, NET_CAPABILITY_VALIDATED))
        connect()
        // Of cellular's DNS servers, the loopback and link-local ones are passed over and
        // 2001:db8::53 is used, bracketed with port 53. Java prints it as
        // [2001:db8:0:0:0:0:0:53]:53.
        assertEquals(Uplink(cellular, "[${InetAddress.getByName("2001:db8::53").hostAddress}]:53"), DedVpnService.pingUplink)
        lose(cellular); device.until { DedVpnService.pingUplink?.network == wifi && state.phase == ON }
        assertEquals("10.0.0.1:53", DedVpnService.pingUplink!!.dns)
        lose(wifi); device.until { DedVpnService.pingUplink == Uplink(ethernet, "1.1.1.1:53") && state.phase == ON }
        lose(ethernet); device.until(WAITING)
        see("Ожидаем интернет"); see("Подключение восстановится после появления сети.")
        // The Wi-Fi reappears with the same id 5, so it equals the earlier wifi network.
        uplink(5, TRANSPORT_WIFI); device.until { DedVpnService.pingUplink?.network == wifi && state.phase == ON }
        tap("Отключить"); device.until(OFF)
        assertNull(DedVpnService.pingUplink)
        assertEquals(1, Tun.tuns.size)
        // Groups the phases after the initial OFF into runs. Each transitional phase starts a run
        // with its phase and startedAt, and every later state appends its own startedAt. The first
        // state after the drop must be transitional, or runs.last() throws on an empty list.
        val runs = device.phases.drop(1).fold(listOf<List<Any?>>()) { runs, s ->
            if (s.phase in setOf(STARTING, SWITCHING, WAITING, STOPPING)) runs + listOf(listOf(s.phase, s.startedAt)) else runs.dropLast(1) + listOf(runs.last() + s.startedAt)
        }
        assertEquals(listOf(STARTING, SWITCHING, SWITCHING, WAITING, SWITCHING, STOPPING), runs.map { it[0] })
        // Every run keeps a single start time, so no state changes the timer in the middle of a
        // run.
        runs.forEach { assertEquals(1, it.drop(1).toSet().size) }
        // While WAITING or STOPPING, and in the states after them, there is no start time.
        assertEquals(listOf(null, null), runs.filter { it[0] == WAITING || it[0] == STOPPING }.map { it[1] })
        val starts = runs.filter { it[1] != null }.map { it[1] as Long }
        // Sorted and distinct equal to the list means the start times strictly increase, so each
        // switch resets the timer to a later start.
        assertEquals(starts.sorted().distinct(), starts)
    }

    /** A stop that supersedes a start drops the start's late result: STOPPING goes straight to OFF. */
    @Test
    fun staleStartDropped() {
        device.consented(); see("🇩🇪 Германия"); tap("Подключить"); device.deliver()
        // Polls for up to about 10 s (2001 tries × 5 ms) until the core is running, so the stop
        // races a start that has already reached the core.
        for (i in 0..2_000) if (core.getBoolean("running")) break else Thread.sleep(5)
        DedVpnService.stop(app); device.deliver(); device.until(OFF)
        // The exact sequence proves the start's late result was dropped: no ON or ERROR comes
        // between STOPPING and OFF.
        assertEquals(listOf(OFF, STARTING, STOPPING, OFF), device.phases.map { it.phase })
        assertFalse(core.getBoolean("running"))
    }

    /** Routing.applyTo: ALL adds nothing, EXCEPT skips the own and uninstalled packages, ONLY adds the own package and refuses with none installed. */
    @Test
    fun routingApplyTo() {
        // Builds a fresh Builder, applies the routing to it and reads the recorded lists back from
        // its Tun shadow.
        fun applied(routing: Routing) = VpnService().Builder().let {
            routing.applyTo(it, app.packageName); Shadow.extract<Tun>(it)
        }
        val some = setOf(app.packageName, "com.removed.app", "org.telegram.messenger")
        // ALL ignores both sets.
        applied(Routing(RoutingMode.ALL, some, some)).run { assertEquals(emptyList<String>(), allowed + disallowed) }
        // EXCEPT drops the own package and the uninstalled one.
        assertEquals(listOf("org.telegram.messenger"), applied(Routing(RoutingMode.EXCEPT, some, some)).disallowed)
        // ONLY keeps the installed app and appends the own package last.
        assertEquals(listOf("org.telegram.messenger", app.packageName), applied(Routing(RoutingMode.ONLY, some, some)).allowed)
        val none = assertThrows(IllegalStateException::class.java) {
            applied(Routing(RoutingMode.ONLY, included = setOf(app.packageName, "com.removed.app")))
        }
        assertEquals("Выберите установленное приложение для VPN.", none.message)
    }
}
