/*
 * Drives MainActivity under Robolectric to check that saved state survives restarts, that themes
 * and settings reset, that support and announcement links open, that the update check and APK
 * install work, and that news notifications are posted; the last tests call the settings,
 * notification, feed and URL functions directly. Each UI test starts the activity with launch(),
 * which waits in settle() until loading, pinging and the update check are idle. Widgets are found
 * by their Russian text and scrolled into view first. Feeds and subscriptions are written as files
 * under stubs/run before the app reads them. Private MainActivity state is read by reflection on
 * Compose State delegate fields.
 */
package store.stranici.dedvpn

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.compose.runtime.State
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import store.stranici.dedvpn.network.Update
import store.stranici.dedvpn.network.UpdateFeed
import store.stranici.dedvpn.network.checkForUpdate
import store.stranici.dedvpn.network.downloadUpdate
import store.stranici.dedvpn.network.httpsUrl
import store.stranici.dedvpn.profile.ProfileStore
import store.stranici.dedvpn.profile.Subscription

@RunWith(AndroidJUnit4::class)
class AppJobsTest {
    /**
     * Empty rule, because each test launches the activity itself through launch(); that lets a
     * test set preferences, package info or a feed before the first frame, as the theme, reset and
     * news tests do.
     */
    private val compose = createEmptyComposeRule()

    /**
     * Harness is the outer rule, so its before() has finished before the Compose rule starts and
     * before any activity is launched.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(Harness()).around(compose)

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Created as the field is set up, so feed() and the APK writes never have to check that the
     * folder exists.
     */
    private val updates = File(System.getProperty("user.dir"), "stubs/run/updates").apply { mkdirs() }
    private val feedFile = File(updates, "update.json")
    /**
     * A getter, so the NotificationManager is looked up again on each use.
     */
    private val manager get() = app.getSystemService(NotificationManager::class.java)
    /**
     * Set only by launch(); calling activity(), state() or restart() before launch() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Runs after every test, even a failed one, so no test starts with a feed or APK left over
     * from an earlier one.
     */
    @After
    fun dropFeed() { feedFile.delete(); File(updates, "app-jobs.apk").delete() }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        settle()
    }
    /**
     * Polls for up to 20 s. The check is == false rather than !, so a checkingUpdate state that is
     * null keeps it waiting until it times out.
     */
    private fun settle() = compose.waitUntil(20_000) { activity().run { !loading && !checkingPings } && state("checkingUpdate") == false }
    /**
     * Closing the scenario destroys the activity, so the new one can show only what was persisted.
     */
    private fun restart() { scenario.close(); launch() }
    /**
     * onActivity runs the block at once on the main thread, so the local lateinit is assigned
     * before it is returned.
     */
    private fun activity(): MainActivity { lateinit var a: MainActivity; scenario.onActivity { a = it }; return a }
    /**
     * A Kotlin property declared "by" a delegate keeps the delegate in a field named
     * "<name>$delegate"; casting that field to State and reading value gives the property's
     * current value without calling its private getter.
     */
    private fun state(name: String) = MainActivity::class.java.getDeclaredField("$name\$delegate").apply { isAccessible = true }
        .get(activity()).let { (it as State<*>).value }
    /**
     * Matches on a substring, so "Доступна версия" would also match "Доступна версия 0.14.0".
     */
    private fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Returns true at once if the text is already in the tree; otherwise it scrolls the scrollable
     * container toward a matching node. runCatching turns a missing container or a failed match
     * into false instead of an exception.
     */
    private fun reveal(text: String) = has(text) || runCatching {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    /**
     * Requires both checks, so a successful scroll counts only once the text is really there.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) { reveal(text) && has(text) }
    /**
     * Unlike has(), the click needs an exact, unique text match. A failing performScrollTo, as for
     * a node outside any scroll container, is ignored so the click is still tried.
     */
    private fun tap(text: String) {
        reveal(text)
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    }
    /**
     * Waits until the "Проверить обновления" button is present and enabled before a test presses
     * it.
     */
    private fun checkable() = compose.waitUntil(20_000) {
        reveal("Проверить обновления") && compose.onAllNodes(hasText("Проверить обновления") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    private fun back() = compose.onNodeWithContentDescription("Назад").performClick()
    /**
     * Each call takes the next recorded start intent off Robolectric's queue and returns null when
     * none is left; the https-only test relies on that null.
     */
    private fun started() = shadowOf(app).nextStartedActivity
    /**
     * Sorted, so comparisons with lists such as [21, 22, 23] do not depend on the order of
     * posting.
     */
    private fun ids() = manager.activeNotifications.map { it.id }.sorted()
    /**
     * Lowercase hex, two digits per byte; a negative byte is formatted unsigned, so -1 becomes
     * "ff" and 10 becomes "0a".
     */
    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Values are pasted into the JSON without escaping, so callers pass only plain text;
     * versionName is always 0.14.0 and the notes always "Быстрее".
     */
    private fun feed(code: Int, sha: String, url: String = "https://updates.example/android/app-jobs.apk", notice: String = "") =
        feedFile.writeText("""{"versionCode":$code,"versionName":"0.14.0","notes":"Быстрее","url":"$url","sha256":"$sha","notice":"$notice"}""")

    /**
     * A null status means a new version is expected: the wait then needs a non-null update and the
     * text "Доступна версия 0.14.0". Any other status must match updateStatus exactly.
     */
    private fun checkUpdate(status: String?) {
        checkable()
        tap("Проверить обновления")
        compose.waitUntil(20_000) { state("checkingUpdate") == false && state("updateStatus") == status && (status != null || state("update") != null) }
        waitFor(status ?: "Доступна версия 0.14.0")
    }

    /**
     * Writes one vless link per line as the panel body with the given headers, adds the
     * subscription from the Servers page, waits until the activity holds it, and returns to the
     * previous screen.
     */
    private fun addSubscription(token: String, headers: Map<String, String>, vararg servers: String) {
        panel(token, servers.joinToString("\n"), headers)
        tap("Серверы"); tap("Добавить"); tap("Добавить подписку")
        compose.onNodeWithText("https://…").performTextInput("https://panel.example/sub/$token")
        // Index 1 is the second node with this text; the first is the button tapped to open the
        // menu.
        compose.onAllNodesWithText("Добавить")[1].performClick()
        compose.waitUntil(20_000) { activity().subscription != null }
        // Waits again so the test continues only once loading and pinging are idle after the new
        // servers arrive.
        settle()
        back()
    }

    /** The library, selection, favorites and recents come back after a restart; a fresh install shows no notes; the startup check is quiet. */
    @Test
    fun startRestoresSavedState() {
        launch()
        addSubscription("app-start", emptyMap(), vless("de.vpn.example", "🇩🇪 Альфа"), vless("nl.vpn.example", "🇳🇱 Бета", "22222222-2222-3333-4444-555555555555"))
        tap("Серверы"); tap("🇳🇱 Бета")
        // The first star belongs to Альфа, which is why Favorites shows Альфа and not Бета after
        // the restart.
        compose.onAllNodesWithContentDescription("Избранное")[0].performClick()
        // Sends profiles[0], Альфа, straight to the recents collector rather than through a
        // connection.
        runBlocking { RecentProfilesCollector(activity()).emit(activity().profiles[0].id) }
        back(); tap("Настройки")
        checkable()
        // Before any restart, a fresh install shows no update outcome and no release notes.
        assertFalse(has("Установлена актуальная версия") || has("Не удалось проверить") || has("Что нового"))
        restart()
        // Бета is on the home screen after the restart because it was the last server selected.
        assertTrue(has("🇳🇱 Бета"))
        tap("Серверы"); tap("Избранное")
        assertTrue(has("Альфа") && !has("Бета"))
        tap("Недавние")
        assertTrue(has("Альфа") && !has("Бета"))
    }

    /** After an update the release notes show once. */
    @Test
    fun releaseNotesShowOnceAfterUpdate() {
        // Different install and update times, set before launch, make the app look updated rather
        // than newly installed.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply { firstInstallTime = 1; lastUpdateTime = 2 }
        launch()
        waitFor("Что нового")
        tap("OK")
        restart()
        // Waiting for idle instead of for a text, since the assertion checks that the notes are
        // absent.
        compose.waitForIdle()
        assertFalse(has("Что нового"))
    }

    /** A picked preset and the automatic seasonal theme are kept across starts. */
    @Test
    fun themesKeptAcrossStarts() {
        launch()
        // Tapping the title of today's seasonal preset opens the theme choice.
        tap("Настройки"); tap(seasonalTheme().title); tap("Неон")
        restart()
        tap("Настройки"); tap("Неон")
        assertEquals(ThemePreset.NEON, activity().settings.theme)
        tap("Автоматически по сезону")
        restart()
        tap("Настройки")
        assertTrue(has(seasonalTheme().title) && activity().settings.automaticTheme)
    }

    /** Reset brings back theme, ping target, routing and selection, and keeps the subscription. */
    @Test
    fun resetSettingsKeepsSubscription() {
        // Non-default values are saved before launch so the reset has something to undo.
        Settings(ThemePreset.NEON, PingTarget.YANDEX, Routing(RoutingMode.ONLY, included = setOf("org.example")), false).save(app)
        launch()
        addSubscription("app-reset", mapOf("profile-title" to "Сброс"), vless("de.vpn.example", "🇩🇪 Германия"),
            vless("nl.vpn.example", "🇳🇱 Нидерланды", "22222222-2222-3333-4444-555555555555"))
        tap("Серверы"); tap("🇳🇱 Нидерланды"); back()
        // The second tap confirms in the dialog.
        tap("Настройки"); tap("Сбросить настройки"); tap("Сбросить")
        waitFor("Восстановлены настройки по умолчанию.")
        val a = activity()
        assertEquals(Settings(), Settings.load(app))
        assertEquals(Settings(), a.settings)
        // The selection returns to the first server, Германия, not Нидерланды chosen before the
        // reset.
        assertEquals(a.profiles.first().id, a.preferences.getString("selectedProfile", null))
        // The title came from the profile-title header and outlives the reset.
        assertEquals("Сброс", ProfileStore.library(app).subscription?.title)
    }

    /** Support opens the Telegram app link, else the https chat. */
    @Test
    fun supportOpensTelegramElseHttps() {
        launch()
        tap("Настройки"); tap("Написать в поддержку")
        // Robolectric records starts without checking for a handler, so the tg: link is the one
        // started.
        assertEquals("tg://resolve?domain=helpdesk_example_bot", started().dataString)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/helpdesk_example_bot"))
        // From here a start with no handler throws ActivityNotFoundException. Only the https
        // intent is given a handler, so the tg: start fails and the app opens the web link.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.example.browser"; name = "Browser" }
        })
        tap("Написать в поддержку")
        assertEquals(web.dataString, started().dataString)
    }

    /** The check reports up to date, a found version with its notes, and a failure. */
    @Test
    fun updateCheckReportsEachOutcome() {
        launch()
        tap("Настройки")
        // No feed file is written, and the check reports that the app is up to date.
        checkUpdate("Установлена актуальная версия.")
        // versionCode 19 counts as newer (18 does not, see updateFeedAndApkCheck). The sha "00" is
        // never checked because nothing is downloaded; finally deletes the feed even if a wait
        // times out.
        try { feed(19, "00"); checkUpdate(null) } finally { feedFile.delete() }
        assertTrue(has("Быстрее"))
        // A lone "{" is not valid JSON, so the check fails.
        try { feedFile.writeText("{"); checkUpdate("Не удалось проверить обновление.") } finally { feedFile.delete() }
    }

    /** The APK is downloaded, verified and handed to the installer, after asking for install permission. */
    @Test
    fun updateInstallsAfterPermission() {
        // nanoTime makes the bytes, and so their hash, differ from run to run.
        val apk = "fake apk ${System.nanoTime()}".toByteArray()
        File(updates, "app-jobs.apk").writeBytes(apk)
        // Installs are not allowed at first, so the app has to ask.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        launch()
        tap("Настройки")
        try { feed(19, sha(apk)); checkUpdate(null) } finally { feedFile.delete() }
        tap("Скачать обновление")
        compose.waitUntil(20_000) { state("updateStatus") == "Разрешите установку обновлений из DED VPN в Android." }
        val ask = started()
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.action)
        assertEquals("package:${app.packageName}", ask.dataString)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The result is RESULT_CANCELED, yet the install below still starts, because installs are
        // now allowed.
        scenario.onActivity { shadowOf(it).receiveResult(ask, Activity.RESULT_CANCELED, null) }
        val install = started()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // Cached as dedvpn-<versionCode>.apk and shared through the <package>.updates content
        // provider.
        assertEquals("content://${app.packageName}.updates/updates/dedvpn-19.apk", install.dataString)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, File(app.cacheDir, "updates/dedvpn-19.apk").readBytes())
    }

    /** The News page and the notifications, posted once per content; tapping one opens News. */
    @Test
    fun newsPageAndNotifications() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        try {
            feed(19, "00", notice = "Новая функция")
            launch()
            // Id 22 is the app-news notification for the feed's notice.
            compose.waitUntil(20_000) { 22 in ids() }
        } finally { feedFile.delete() }
        // Two days ahead is 172,800 s, inside the 1 s to 3 days window for the expiry notice, id
        // 23.
        val expire = Instant.now().epochSecond + 2 * 86_400
        addSubscription("app-news", mapOf("announce" to "Плановые работы", "subscription-userinfo" to "expire=$expire"),
            vless("de.vpn.example", "🇩🇪 Германия"))
        // 21 is the announce header, 22 the app news, 23 the expiry.
        compose.waitUntil(20_000) { ids() == listOf(21, 22, 23) }
        val announcement = manager.activeNotifications.first { it.id == 21 }.notification
        assertEquals("Плановые работы", announcement.extras.getString(Notification.EXTRA_TEXT))
        val tapIntent = shadowOf(announcement.contentIntent).savedIntent
        assertEquals(OPEN_NEWS, tapIntent.action)
        // Delivers the notification's saved intent the way tapping it would.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, tapIntent) }
        waitFor("Уведомления")
        for (text in listOf("Плановые работы", "Новая функция", "Доступна версия 0.14.0", "Быстрее", "Автопинг обновляется")) assertTrue(text, reveal(text))
        manager.cancelAll()
        restart()
        compose.waitUntil(20_000) { activity().subscription != null }
        compose.waitForIdle()
        // Nothing is posted again after the restart because no content changed.
        assertEquals(emptyList<Int>(), ids())
    }

    /** Announcement and other links open only when they are https. */
    @Test
    fun linksOpenOnlyHttps() {
        launch()
        addSubscription("app-links", mapOf("announce-url" to "https://panel.example/news/1"), vless("de.vpn.example", "🇩🇪 Германия"))
        tap("Новости"); tap("Открыть объявление")
        assertEquals("https://panel.example/news/1", started().dataString)
        scenario.onActivity { a ->
            listOf("http://shop.example/pay", "tg://resolve?domain=x", "javascript:alert(1)", "https:///cabinet").forEach(a::openUrl)
        }
        // Null means none of the four links started an activity.
        assertNull(started())
    }

    /** Rules: seasonalTheme's cut-off; Settings.load maps the old appearance/accent keys until the first save. */
    @Test
    fun themeSettingsRules() {
        // The change from WINTER to OCEAN falls between 31 January and 1 February.
        assertEquals(ThemePreset.WINTER, seasonalTheme(LocalDate.of(2027, 1, 31)))
        assertEquals(ThemePreset.OCEAN, seasonalTheme(LocalDate.of(2027, 2, 1)))
        val prefs = app.getSharedPreferences("settings", 0)
        fun load(theme: String?, appearance: String?, accent: String?): Settings {
            // SharedPreferences treats putString with null as a removal, so a null key is absent
            // rather than stored.
            prefs.edit().clear().putString("theme", theme).putString("appearance", appearance).putString("accent", accent).commit()
            return Settings.load(app)
        }
        // Keys are theme, appearance, accent. With no theme, LIGHT+AMBER gives BIRCH, DARK+AMBER
        // gives AMBER and DARK alone gives OCEAN; an unknown theme "GONE" falls back to the accent
        // BLUE, giving NEON, and a known theme BIRCH wins over both older keys.
        mapOf(listOf(null, "LIGHT", "AMBER") to ThemePreset.BIRCH, listOf(null, "SYSTEM", null) to ThemePreset.SYSTEM,
            listOf(null, "DARK", "AMBER") to ThemePreset.AMBER, listOf(null, null, "TEAL") to ThemePreset.OCEAN,
            listOf("GONE", null, "BLUE") to ThemePreset.NEON, listOf(null, "DARK", null) to ThemePreset.OCEAN,
            listOf("BIRCH", "DARK", "BLUE") to ThemePreset.BIRCH,
        ).forEach { (keys, theme) ->
            val settings = load(keys[0], keys[1], keys[2])
            assertEquals(keys.toString(), theme, settings.theme)
            assertFalse(settings.automaticTheme)
        }
        // Saving once drops the older appearance key while the theme worked out from it is kept.
        load(null, "LIGHT", null).save(app)
        assertFalse(prefs.contains("appearance"))
        assertEquals(ThemePreset.BIRCH, Settings.load(app).theme)
        assertEquals(Settings(), load(null, null, null))
        Settings().save(app)
        assertEquals(Settings(), Settings.load(app))
    }

    /** Rule: NewsNotifications post an expiry 1 s..3 days ahead, each content once, and only with permission. */
    @Test
    fun newsNotificationRules() {
        val now = Instant.now().epochSecond
        // Arguments are positional: expiry seconds third, announce text fourth, announce URL
        // fifth.
        fun sub(expires: Long, note: String = "", url: String? = null) =
            Subscription("https://panel.example/sub/x", "", expires, note, url, null, 0, 0, null)
        fun posted(block: () -> Unit): List<Int> { manager.cancelAll(); block(); return ids() }
        // Without POST_NOTIFICATIONS nothing is posted.
        assertEquals(emptyList<Int>(), posted { NewsNotifications.service(app, sub(now + 3_600, "Работы")) })
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(listOf(21, 23), posted { NewsNotifications.service(app, sub(now + 3_600, "Работы")) })
        // The same expiry and text again post nothing.
        assertEquals(emptyList<Int>(), posted { NewsNotifications.service(app, sub(now + 3_600, "Работы")) })
        // New text reposts only 21; the unchanged expiry does not repost 23.
        assertEquals(listOf(21), posted { NewsNotifications.service(app, sub(now + 3_600, "Другие работы")) })
        // Past, now, and 3 days plus 60 s ahead are all outside the expiry window.
        for (late in listOf(now - 60, now, now + 3 * 86_400 + 60))
            assertEquals(emptyList<Int>(), posted { NewsNotifications.service(app, sub(late, "Другие работы")) })
        // 3 days minus 60 s is inside and is a new expiry, so 23 is posted again.
        assertEquals(listOf(23), posted { NewsNotifications.service(app, sub(now + 3 * 86_400 - 60, "Другие работы")) })
        // A blank text with a URL still posts 21, with a generic message.
        assertEquals(listOf(21), posted { NewsNotifications.service(app, sub(0, " ", "https://panel.example/n")) })
        assertEquals("Появилось новое объявление о VPN.", manager.activeNotifications[0].notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(emptyList<Int>(), posted { NewsNotifications.app(app, UpdateFeed(null, null)) })
        assertEquals(listOf(22), posted { NewsNotifications.app(app, UpdateFeed(null, "Новость")) })
        assertEquals("Новости приложения", manager.activeNotifications[0].notification.extras.getString(Notification.EXTRA_TITLE))
        val update = Update(19, "0.14.0", "", "https://updates.example/android/x.apk", "00")
        assertEquals(listOf(22), posted { NewsNotifications.app(app, UpdateFeed(update, null)) })
        assertEquals("Откройте DED VPN, чтобы установить обновление.", manager.activeNotifications[0].notification.extras.getString(Notification.EXTRA_TEXT))
        // The same update again posts nothing.
        assertEquals(emptyList<Int>(), posted { NewsNotifications.app(app, UpdateFeed(update, null)) })
    }

    /** Rule: the feed offers only a higher versionCode with an https APK; the APK is kept only when its sha256 matches. */
    @Test
    fun updateFeedAndApkCheck() {
        val apk = "fake apk ${System.nanoTime()}".toByteArray()
        File(updates, "app-jobs.apk").writeBytes(apk)
        val url = "https://updates.example/android/app-jobs.apk"
        try {
            // 18 is not newer, so no update is offered, and the blank notice " " comes back as
            // null.
            feed(18, "00", notice = " ")
            assertEquals(UpdateFeed(null, null), checkForUpdate())
            // An uppercase hash is accepted and returned in lowercase.
            feed(19, sha(apk).uppercase(), notice = "Новое")
            assertEquals(UpdateFeed(Update(19, "0.14.0", "Быстрее", url, sha(apk)), "Новое"), checkForUpdate())
            feed(19, sha(apk), url = "http://updates.example/android/app-jobs.apk")
            assertThrows(Exception::class.java) { checkForUpdate() }
        } finally { feedFile.delete() }
        val update = Update(19, "0.14.0", "", url, sha(apk))
        assertArrayEquals(apk, downloadUpdate(app, update).readBytes())
        // A wrong hash and a missing file both throw, and neither leaves a file behind: only
        // dedvpn-19.apk is listed.
        assertThrows(Exception::class.java) { downloadUpdate(app, update.copy(code = 20, sha256 = "0".repeat(64))) }
        assertThrows(Exception::class.java) { downloadUpdate(app, update.copy(code = 21, url = "$url.missing")) }
        assertEquals(listOf("dedvpn-19.apk"), File(app.cacheDir, "updates").list()!!.sorted())
    }

    /** Rule: httpsUrl keeps only absolute https links with a host, trimmed. */
    @Test
    fun httpsUrlRule() {
        assertEquals("https://a.example/x?y=1", httpsUrl("  https://a.example/x?y=1 \n"))
        // Matching ignores case, and the link is returned as given.
        assertEquals("HTTPS://A.example", httpsUrl("HTTPS://A.example"))
        listOf(null, "", "  ", "http://a.example", "tg://resolve?domain=x", "https:///x", "https:a.example",
            "//a.example", "https://a b.example", "javascript:alert(1)").forEach { assertNull(it, httpsUrl(it)) }
    }
}
