/*
 * Checks subscriptions and servers through MainActivity, which the Compose rule launches before
 * each test: adding a subscription by shared, typed or pasted link, refreshing it by button or on
 * its own, removing it, manual servers, the servers page, and ping and service checks.
 * Subscription bodies come from panel() files. seed() saves profiles straight into ProfileStore
 * and then hands the reloaded library to the activity on the UI thread. vpn() sets the VPN phase
 * by writing DedVpnService's static _state flow through reflection. Because that flow is static,
 * vpnOff resets it after every test so no phase carries over.
 */
package store.stranici.dedvpn

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import store.stranici.dedvpn.profile.*
import store.stranici.dedvpn.ui.PingResult
import store.stranici.dedvpn.vpn.*

const val DE = "de.vpn.example"
/**
 * DE and NL answer the checks below; DOWN never answers, which is why its ping shows "нет ответа"
 * and it reaches 0 of 5 services.
 */
const val NL = "nl.vpn.example"
const val FI = "fi.vpn.example"
const val DOWN = "down.vpn.example"

/**
 * Builds a ServerProfile from one vless link, with an empty first argument to importProfile.
 */
fun server(host: String, name: String) = importProfile("", vless(host, name))
private fun lines(vararg lines: String) = lines.joinToString("\n")

/** Sets the VPN phase the service would publish. */
@Suppress("UNCHECKED_CAST")
fun vpn(phase: VpnPhase, id: String? = null) {
    (DedVpnService::class.java.getDeclaredField("_state").apply { isAccessible = true }.get(null)
        as MutableStateFlow<VpnState>).value = VpnState(phase, profileId = id)
}

/**
 * A 400 by 1600 dp screen for the tests marked with it, so more of a long page is laid out at
 * once.
 */
private const val TALL = "w400dp-h1600dp"

@RunWith(AndroidJUnit4::class)
class SubscriptionJobsTest {
    /**
     * Unlike AppJobsTest, this rule launches MainActivity itself, after Harness's setup.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(Harness()).around(compose)

    /**
     * Here app is the activity, not the Application.
     */
    private val app get() = compose.activity

    /**
     * Runs after every test, including failed ones.
     */
    @After
    fun vpnOff() = vpn(VpnPhase.OFF)

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String, present: Boolean = true) = compose.waitUntil(20_000) { shown(text) == present }
    /**
     * Exact text; index picks one of several nodes with the same text, in tree order.
     */
    private fun click(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performClick()
    private fun back() = compose.onNodeWithContentDescription("Назад").performClick()
    /**
     * Runs on the UI thread because setLibrary changes activity state; the library is reloaded
     * once all profiles are saved.
     */
    private fun seed(vararg list: ServerProfile) = compose.runOnUiThread {
        list.forEach { ProfileStore.add(app, it) }
        app.setLibrary(ProfileStore.library(app))
    }

    /**
     * Unlike the AppJobsTest helper, this one closes the confirmation dialog with OK and stays on
     * the subscription page.
     */
    private fun addSubscription(token: String, vararg servers: String) {
        panel(token, lines(*servers))
        click("Серверы"); click("Добавить"); click("Добавить подписку")
        compose.onNodeWithText("https://…").performTextInput("https://panel.example/sub/$token")
        click("Добавить", 1)
        waitFor("Подписка добавлена."); click("OK")
    }

    /** A link shared (404), typed (not https), then pasted lists the servers with the response's details. */
    @Test fun addSubscriptionByLink() {
        val link = "https://panel.example/sub/srv-j2"
        // A 404 first, so sharing the link shows the not-found message.
        panel("srv-j2", "", status = 404)
        compose.runOnUiThread {
            // An ACTION_SEND text intent fills the add field with the link, which is why the field
            // is found by that text below.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(app,
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link))
        }
        click("Добавить"); waitFor("Подписка не найдена.")
        panel("srv-j2", lines(vless(DE, "🇩🇪 Германия"), vless(NL, "🇳🇱 Нидерланды")),
            mapOf("profile-title" to "Тестовая подписка", "subscription-userinfo" to "expire=1893499200", "profile-update-interval" to "6"))
        compose.onNodeWithText(link).performTextReplacement("http://panel.example/sub/srv-j2")
        // An http link is refused with a message.
        click("Добавить"); waitFor("начинается с https://")
        compose.runOnUiThread {
            // The spaces around the pasted link do not stop it from being added.
            app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", " $link "))
        }
        click("Вставить ссылку"); click("Добавить")
        waitFor("Подписка добавлена. Серверов: 2."); click("OK")
        waitFor("Тестовая подписка"); waitFor("Действует до 1 января 2030")
        assertEquals(listOf("🇩🇪 Германия", "🇳🇱 Нидерланды") to 6, app.profiles.map { it.name } to app.subscription?.refreshHours)
    }

    /** The refresh button downloads the subscription again; a 404 gives its message and keeps the servers. */
    @Test fun refreshSubscriptionByButton() {
        addSubscription("srv-j3", vless(DE, "DE"))
        // total=107374182400 is 100 × 1024³ bytes, shown as "100,00 ГБ"; the used amount is
        // unknown, so it shows as a dash.
        panel("srv-j3", lines(vless(DE, "DE"), vless(NL, "NL")), mapOf("subscription-userinfo" to "total=107374182400"))
        click("Обновить")
        waitFor("Подписка обновлена. Серверов: 2."); click("OK")
        panel("srv-j3", "", status = 404)
        click("Обновить")
        // The failed refresh keeps both servers, as the final check confirms.
        waitFor("Подписка не найдена."); click("OK")
        back()
        waitFor("Трафик: — из 100,00 ГБ")
        assertEquals(listOf("DE", "NL"), app.profiles.map { it.name })
    }

    /** A due refresh runs on resume, in the one-minute loop, when the VPN turns ON; missing traffic details force one. */
    @Test fun refreshSubscriptionAutomatically() {
        addSubscription("srv-auto", vless(DE, "A0"))
        val scenario = compose.activityRule.scenario
        // Moving to CREATED and back to RESUMED passes through onResume again.
        val resume = { scenario.moveToState(Lifecycle.State.CREATED); scenario.moveToState(Lifecycle.State.RESUMED); Unit }
        // Each step saves a copy of the subscription that is due, with fetchedAt set to 0, or that
        // carries the given traffic. It waits for the activity to see that copy, serves a single
        // server named after the step, fires the trigger, and waits until the profiles are exactly
        // that name, which proves a refresh ran.
        fun step(name: String, traffic: SubscriptionTraffic? = null, trigger: () -> Unit) {
            val library = ProfileStore.library(app)
            val saved = library.subscription!!
            val next = if (traffic == null) saved.copy(fetchedAt = 0) else saved.copy(traffic = traffic)
            ProfileStore.refreshSubscription(app, saved, SubscriptionDownload(next, library.profiles, 0))
            compose.waitUntil(10_000) { app.subscription == next }
            panel("srv-auto", vless(DE, name))
            trigger()
            compose.waitUntil(20_000) { app.profiles.map { it.name } == listOf(name) }
        }
        step("A1", trigger = resume)
        // Moves the main looper past 61 s, beyond one turn of the one-minute loop.
        step("A2") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)) }
        step("A3") { vpn(VpnPhase.ON) }
        vpn(VpnPhase.OFF)
        // fetchedAt is left as it is, so the missing second traffic value alone causes the
        // refresh.
        step("A4", SubscriptionTraffic(5, null), resume)
    }

    /** Removal (confirmed) drops all subscription servers, renamed duplicates too; manual ones stay. */
    @Test fun removeSubscription() {
        seed(server("us.vpn.example", "Ручной"))
        addSubscription("srv-j4", vless(DE, "Берлин"), vless(DE, "Германия"), vless(NL, "NL"))
        // The subscription's servers come first and the manual one last; both DE links stay, under
        // their own names.
        assertEquals(listOf("Берлин", "Германия", "NL", "Ручной"), app.profiles.map { it.name })
        back(); click("Настройки")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Удалить подписку с устройства"))
        // Cancel first, so the confirmation is shown to keep everything when declined.
        click("Удалить подписку с устройства"); click("Отмена")
        click("Удалить подписку с устройства"); click("Удалить")
        waitFor("Подписка удалена с устройства.")
        assertEquals(listOf("Ручной"), ProfileStore.load(app).map { it.name })
        assertNull(app.subscription)
    }

    /** A removed account subscription is not added back by itself. */
    @Test @Config(qualifiers = TALL)
    fun removedAccountSubscriptionStaysRemoved() {
        // A unique address on each run.
        val email = "srv-${System.nanoTime()}@mail.example"
        click("Аккаунт")
        compose.onNodeWithText("Почта").performTextInput(email)
        click("Получить код"); waitFor("Код отправлен")
        compose.onNodeWithText("Код из письма").performTextInput(mailedCode(email))
        click("Войти")
        waitFor("Подписка добавлена")
        back(); click("Настройки")
        click("Удалить подписку с устройства"); click("Удалить")
        waitFor("Подписка удалена с устройства."); click("OK")
        back(); click("Аккаунт")
        // The account page offers to add the subscription again instead of adding it by itself.
        waitFor("Добавить мою подписку")
        assertNull(app.subscription)
        assertEquals(emptyList<ServerProfile>(), ProfileStore.load(app))
    }

    /** Servers added by name and vless:// link or JSON; a configuration that is no VLESS is refused. */
    @Test fun addOneServer() {
        click("Серверы"); click("Добавить"); click("Добавить сервер")
        compose.onNodeWithText("Название").performTextInput("Мой DE")
        compose.onNodeWithText("VLESS-ссылка или JSON").performTextInput("{}")
        click("Добавить", 1)
        // "{}" is not a VLESS profile, so it is refused.
        waitFor("Этот APK поддерживает профили VLESS.")
        compose.onNodeWithText("VLESS-ссылка или JSON").performTextReplacement(vless(DE, "x"))
        click("Добавить", 1)
        waitFor("$DE:443 · REALITY")
        click("Добавить"); click("Добавить сервер")
        // Only the vless outbound is taken; the freedom one is skipped and the network shows as
        // XHTTP.
        compose.onNodeWithText("VLESS-ссылка или JSON").performTextInput("""{"remarks":"JSON NL","outbounds":[{"protocol":"freedom"},
            {"protocol":"vless","settings":{"vnext":[{"address":"$NL","port":443,"users":[{"id":"u"}]}]},
            "streamSettings":{"network":"xhttp","security":"tls","sockopt":{"mark":1}}}]}""")
        click("Добавить", 1)
        waitFor("nl.vpn.example:443 · XHTTP")
        assertEquals(listOf("Мой DE", "JSON NL"), ProfileStore.load(app).map { it.name })
        // The newest server becomes the selected one.
        assertEquals(app.profiles[1].id, app.preferences.getString("selectedProfile", null))
        // sockopt is dropped from the stored streamSettings.
        assertNull(app.profiles[1].outbound.getJSONObject("streamSettings").opt("sockopt"))
    }

    /** The manual servers page lists only manual servers and removes one, but not while the VPN runs. */
    @Test @Config(qualifiers = TALL)
    fun manualServersPage() {
        val kept = server(NL, "Ручной A")
        seed(kept, server(FI, "Ручной B"), server(DE, "Из подписки").copy(fromSubscription = true))
        click("Настройки"); click("Ручные серверы")
        waitFor("Ручной B")
        // Servers flagged fromSubscription are left off this page.
        assertFalse(shown("Из подписки"))
        vpn(VpnPhase.ON, kept.id)
        compose.onAllNodesWithText("Удалить")[1].assertIsNotEnabled()
        // While the VPN is ON, removal is refused here too: all three profiles remain.
        compose.runOnUiThread { app.removeProfile(app.profiles[1].id) }
        assertEquals(3, ProfileStore.load(app).size)
        vpn(VpnPhase.OFF)
        click("Удалить", 1)
        waitFor("Ручной B", false)
        assertEquals(listOf("Ручной A", "Из подписки"), ProfileStore.load(app).map { it.name })
    }

    /** Servers page: sections, search by name or country, country filter, Favorites, Recent and selection. */
    @Test @Config(qualifiers = TALL)
    fun serversPage() {
        val recent = server(FI, "🇫🇮 Хельсинки")
        seed(server(DE, "🇩🇪 Берлин"), server(NL, "🇳🇱 Амстердам"), recent,
            server("us.vpn.example", "Auto | Лучший пинг"))
        click("Серверы")
        waitFor("Специальные"); waitFor("Локации")
        val search = compose.onNodeWithText("Поиск по серверу или стране")
        // "германия" matches Берлин by its country, although the name does not contain the word.
        search.performTextInput("германия")
        waitFor("Амстердам", false); waitFor("Берлин")
        search.performTextReplacement("zzz"); waitFor("Серверы не найдены")
        search.performTextReplacement("")
        click("Страна"); click("Финляндия")
        waitFor("Берлин", false); waitFor("Хельсинки")
        click("Финляндия"); click("Все страны")
        click("Избранное"); waitFor("Избранных серверов пока нет")
        // Index 2 of the stars marks Амстердам, profiles[1], as the next lines show.
        click("Все"); compose.onAllNodesWithContentDescription("Избранное")[2].performClick()
        click("Избранное"); waitFor("Берлин", false); waitFor("Амстердам")
        assertEquals(setOf(app.profiles[1].id), app.preferences.getStringSet("favoriteProfiles", null))
        click("Недавние"); waitFor("Недавних подключений пока нет")
        // Connecting to Хельсинки is what puts it into Recent.
        vpn(VpnPhase.ON, recent.id); waitFor("Хельсинки"); vpn(VpnPhase.OFF)
        click("Все"); click("🇳🇱 Амстердам")
        compose.waitUntil { app.preferences.getString("selectedProfile", null) == app.profiles[1].id }
        back(); waitFor("🇳🇱 Амстердам")
    }

    /** Automatic ping on open, ping all and one, fastest mark, ping target; an unreachable server gets no answer. */
    @Test @Config(qualifiers = TALL)
    fun pingServers() {
        seed(server(DE, "DE"), server(NL, "NL"), server(DOWN, "Down"))
        click("Серверы")
        waitFor("нет ответа"); waitFor("самый быстрый")
        // Done means not checking, exactly count results, and none of them still Running.
        fun done(count: Int) = compose.waitUntil(20_000) { !app.checkingPings && app.pings.size == count && PingResult.Running !in app.pings.values }
        done(3)
        // DE and NL answer; DOWN has a finished result with no milliseconds.
        assertEquals(2, app.pings.values.count { (it as PingResult.Finished).milliseconds != null })
        compose.runOnUiThread { app.pings = emptyMap() }
        // The second "Пинг" button pings only profiles[1].
        click("Пинг", 1); done(1)
        assertEquals(setOf(app.profiles[1].id), app.pings.keys)
        click("Проверить пинг"); done(3)
        back(); click("Настройки"); click("Яндекс")
        compose.waitUntil { app.settings.target == PingTarget.YANDEX }
        // Changing the ping target pings all three again.
        done(3)
    }

    /** Services checked through one and all servers, summary, cancel; an unreachable server reaches none. */
    @Test @Config(qualifiers = TALL)
    fun checkWebServices() {
        seed(server(DE, "DE"), server(NL, "NL"), server(DOWN, "Down"))
        // Waits for the automatic pings so they are not still running during the service checks.
        compose.waitUntil(20_000) { app.pings.size == 3 && !app.checkingPings }
        click("Сервисы ›")
        waitFor("Сервисы ещё не проверены")
        click("Проверить", 0)
        // Through the first server, four of five services answer and one returns 403.
        waitFor("4 из 5 отвечают"); waitFor("Ограничение · 403")
        // Holding probeLock stops the probes, so the run for all servers is still pending when it
        // is cancelled and only the first server's earlier result remains; finally releases it so
        // later checks can run.
        runBlocking { PingService.probeLock.lock() }
        try {
            click("Проверить все серверы"); waitFor("Отмена"); click("Отмена")
            waitFor("Проверить все серверы")
            assertEquals(setOf(app.profiles[0].id), app.serviceResults.keys)
        } finally { PingService.probeLock.unlock() }
        click("Проверить все серверы")
        compose.waitUntil(30_000) { app.serviceResults.size == 3 && app.pendingServiceChecks.isEmpty() }
        // DE and NL each reach 4 services; DOWN reaches none.
        assertEquals(listOf(4, 4, 0), app.profiles.map { p -> app.serviceResults[p.id]!!.values.count { it.reached } })
        waitFor("0 из 5")
    }
}
