/*
 * Exercises the app's subscription and profile rules under Robolectric. It covers importing single
 * profiles, parsing subscription bodies, reading panel response headers, refresh timing, and
 * scheduling and running the refresh job. It also covers merging downloads into ProfileStore and
 * merging ping results in MainActivity. Each test runs inside the Harness rule and switches the
 * VPN phase off afterwards. Small private helpers build outbound JSON, capture refusal messages
 * and pump the main looper until a condition holds or 20 seconds pass.
 */
package store.stranici.dedvpn

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.os.Looper
import android.os.PersistableBundle
import android.util.Base64
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowJobService
import store.stranici.dedvpn.account.ACCOUNT_ORIGIN
import store.stranici.dedvpn.account.accountStorage
import store.stranici.dedvpn.network.requestHttps
import store.stranici.dedvpn.profile.*
import store.stranici.dedvpn.ui.PingResult
import store.stranici.dedvpn.vpn.VpnPhase

/** The sign-in code the account stand-in mailed to email. */
fun mailedCode(email: String) = File(System.getProperty("user.dir"), "stubs/run/standins.log").readLines()
    .last { "code for $email:" in it }.substringAfterLast(' ')

/** Signs in a new email account at the account stand-in and saves its session. */
private fun signIn(context: Context) {
    // nanoTime makes each address new, so the code mailedCode finds can only belong to this
    // sign-in.
    val email = "srv-${System.nanoTime()}@mail.example"
    // The send-code request must come first, because mailedCode reads the last log line written
    // for this email.
    requestHttps("$ACCOUNT_ORIGIN/api/web/email/send-code", body = JSONObject().put("email", email).toString())
    // The verify response body carries webSessionToken, which is read on the next line.
    val verified = requestHttps("$ACCOUNT_ORIGIN/api/web/email/verify", body = JSONObject().put("email", email).put("code", mailedCode(email)).toString())
    // Token and email are saved together as one JSON string; scheduledRefreshMigratesRetiredHost
    // signs in this way before it runs the refresh job.
    accountStorage.write(context, JSONObject().put("token", JSONObject(verified.body).getString("webSessionToken")).put("email", email).toString())
}

@RunWith(AndroidJUnit4::class)
class SubscriptionRulesTest {
    @get:Rule
    val harness = Harness()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val de = vless(DE, "DE")
    private val nl = vless(NL, "NL")
    /**
     * A settings object with a single vnext server at DE port 443, the minimal valid case that the
     * checks below vary.
     */
    private val one = """{"vnext":[{"address":"$DE","port":443}]}"""
    /**
     * Builds a VLESS outbound; stream defaults to plain TLS so only the part under test changes.
     */
    private fun outbound(settings: String, stream: String = """{"security":"tls"}""") =
        """{"protocol":"vless","settings":$settings,"streamSettings":$stream}"""
    /**
     * Gives the thrown exception's message, or null when the block finishes normally.
     */
    private fun fails(block: () -> Unit) = runCatching(block).exceptionOrNull()?.message
    /**
     * If the block does not throw, fails returns null and the !! throws, so the test still fails.
     */
    private fun refused(start: String, block: () -> Unit) = assertTrue(start, fails(block)!!.startsWith(start))
    /**
     * Only the URL and fetchedAt vary; the 12 is the refresh interval in hours, as the 43_201_000
     * in refreshTiming shows.
     */
    private fun subscription(url: String, fetchedAt: Long = 0) = Subscription(url, "", 0, "", null, null, fetchedAt, 12, null)
    /**
     * Polls for up to 20 s, idling the main looper and sleeping 20 ms so background work can
     * advance; on timeout it returns silently and the following assertions fail instead.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    @After
    fun vpnOff() = vpn(VpnPhase.OFF)

    /** Each check of importProfile gives its message; a valid profile is named and typed. */
    @Test fun importProfileChecks() {
        // The name is a flag plus 60 characters; the import is expected to cut it to 48 by
        // String.length.
        val link = vless(DE, "🇩🇪 " + "x".repeat(60))
        // Each input maps to the start of its refusal message: blank text, two links, two
        // outbounds, a non-VLESS protocol, two vnext servers, an address with a space, a ws
        // transport, and allowInsecure nested inside tlsSettings.
        mapOf(
            " " to "Вставьте VLESS", "$link\n$link" to "Добавляйте по одному",
            """{"outbounds":[{"protocol":"vless"},{"protocol":"vless"}]}""" to "Выберите конфигурацию",
            """{"protocol":"trojan"}""" to "Этот APK",
            outbound("""{"vnext":[{"address":"a","port":1},{"address":"b","port":1}]}""") to "В профиле должен",
            outbound("""{"address":"a b","port":443}""") to "Проверьте адрес",
            outbound(one, """{"network":"ws","security":"tls"}""") to "Нужен VLESS",
            outbound(one, """{"security":"tls","tlsSettings":{"x":[{"allowInsecure":true}]}}""") to "Включите проверку",
        ).forEach { (text, message) -> refused(message) { importProfile("", text) } }
        val named = importProfile("", link)
        assertEquals(listOf(48, "$DE:443", "REALITY", false), listOf(named.name.length, named.address, named.transport, named.fromSubscription))
        // A given name is trimmed; an empty name on a JSON outbound falls back to "Сервер".
        assertEquals(listOf("Мой", "Сервер"), listOf(importProfile("  Мой ", outbound(one)).name, importProfile("", outbound(one)).name))
    }

    /** parseSubscription formats (base64, lines, JSON), refusals, and renamed duplicates kept as subscription servers. */
    @Test fun parseSubscriptionFormats() {
        // The comment and blank lines are ignored silently; only the trojan link counts as
        // skipped, hence the 1 in the second element.
        val lines = "# note\n$de\n\n$nl\ntrojan://x@h:1#T\n"
        val plain = parseSubscription(lines)
        assertEquals(listOf("DE", "NL") to 1, plain.first.map { it.name } to plain.second)
        // Base64.DEFAULT wraps its output into lines; the decoded body must give the same ids, so
        // ids depend on the server and not on the body format.
        val coded = parseSubscription(Base64.encodeToString(lines.toByteArray(), Base64.DEFAULT)).first
        assertEquals(plain.first.map { it.id }, coded.map { it.id })
        val entry = """{"remarks":"J","outbounds":[${outbound(one)}]}"""
        // In an array, an entry with remarks takes that name, and a bare outbound without remarks
        // gets "Сервер".
        assertEquals(listOf("J", "Сервер"), parseSubscription("[$entry, ${outbound(one, """{"security":"reality"}""")}]").first.map { it.name })
        // A single JSON object, not wrapped in an array, is accepted too.
        assertEquals(listOf("J"), parseSubscription(entry).first.map { it.name })
        refused("Не удалось получить") { parseSubscription(" <html>") }
        refused("В подписке нет") { parseSubscription("trojan://x@h:1") }
        refused("В подписке больше 100") { parseSubscription(List(101) { de }.joinToString("\n")) }
        // The exact repeat of de is dropped, while the same server under another name is kept with
        // an id distinct from, yet prefixed by, the first one's id.
        val renamed = parseSubscription("$de\n${vless(DE, "Берлин")}\n$de").first
        assertEquals(listOf("DE", "Берлин"), renamed.map { it.name })
        assertEquals(2, renamed.map { it.id }.distinct().size)
        assertTrue(renamed.all { it.fromSubscription && it.id.startsWith(plain.first[0].id) })
    }

    /** Headers give title (percent, base64), announcement, links, interval, traffic, expiry; failures their messages. */
    @Test fun subscriptionHeaders() {
        // The announce-url uses http and is expected as null, while the https support-url is kept;
        // the interval " 3 " is trimmed to 3; total alone gives traffic with a null first field
        // and an expiresAt of 0.
        panel("srv-h", de, mapOf("profile-title" to "%D0%A2%D0%B5%D1%81%D1%82%20%0B1", "announce" to "Работы в субботу",
            "announce-url" to "http://x.example", "support-url" to "https://t.me/x", "profile-update-interval" to " 3 ",
            "subscription-userinfo" to "total=1000"))
        val got = downloadSubscription(context, "https://panel.example/sub/srv-h").subscription
        assertEquals(listOf("Тест 1", "Работы в субботу", null, "https://t.me/x", 3, SubscriptionTraffic(null, 1000), 0L),
            listOf(got.title, got.announcement, got.announcementUrl, got.supportUrl, got.refreshHours, got.traffic, got.expiresAt))
        // The expire value is kept exactly as the header gives it.
        panel("srv-h", de, mapOf("subscription-userinfo" to "expire=1893499200"))
        assertEquals(1893499200L, downloadSubscription(context, "https://panel.example/sub/srv-h").subscription.expiresAt)
        // A missing, non-numeric or negative interval becomes 1 hour, 0 stays 0 to turn refresh
        // off, and spaces are trimmed.
        assertEquals(listOf(1, 1, 1, 0, 24), listOf(null, "x", "-2", "0", " 24 ").map(::subscriptionRefreshHours))
        // Keys are lower-cased and spaces around keys and values are dropped.
        assertEquals(mapOf("total" to 7L), readSubscriptionUserInfo(" Total = 7"))
        assertEquals(emptyMap<String, Long>(), readSubscriptionUserInfo("upload=-1"))
        // Upload plus download would overflow, so the first field is expected to stop at
        // Long.MAX_VALUE.
        assertEquals(SubscriptionTraffic(Long.MAX_VALUE, null, Long.MAX_VALUE - 1, 5),
            readSubscriptionTraffic(mapOf("upload" to Long.MAX_VALUE - 1, "download" to 5)))
        assertNull(readSubscriptionTraffic(mapOf("upload" to 1)))
        val url = "https://panel.example/sub/srv-h"
        // A 403 has its own message; other failing codes such as 500 put the code into the
        // message.
        panel("srv-h", "", status = 403); refused("Подписка недоступна") { downloadSubscription(context, url) }
        panel("srv-h", "", status = 500); refused("Сервер подписки вернул HTTP 500") { downloadSubscription(context, url) }
        // The hwid-limit header refuses the download even though the body has a server, and "TRUE"
        // in capitals still counts.
        panel("srv-h", de, mapOf("x-hwid-limit" to "TRUE")); refused("Достигнут лимит") { downloadSubscription(context, url) }
        refused("Вставьте ссылку") { downloadSubscription(context, "panel.example/sub/x") }
    }

    /** Identity ignores managed hosts; the scheduled job moves a retired host only when servers match, then plans ahead. */
    @Test fun scheduledRefreshMigratesRetiredHost() {
        // For managed hosts the identity drops the scheme, host (matched without regard to case)
        // and fragment, keeping path and query.
        assertEquals("/sub/x?t=1", subscriptionIdentity("https://legacy-a.example/sub/x?t=1#f"))
        assertEquals("/sub/x?t=1", subscriptionIdentity("https://PANEL.example/sub/x?t=1"))
        // An unmanaged host, a root path and an http scheme each come back unchanged.
        listOf("https://sub.example/sub/x", "https://panel.example/", "http://panel.example/sub/x")
            .forEach { assertEquals(it, subscriptionIdentity(it)) }
        val demo = parseSubscription(File(System.getProperty("user.dir"), "stubs/panel/demo").readText()).first
        // Stores a subscription with the given URL and servers, then starts the refresh job by
        // hand and waits until it calls jobFinished.
        fun runJob(url: String, profiles: List<store.stranici.dedvpn.profile.ServerProfile>): ShadowJobService {
            ProfileStore.replaceSubscription(context, SubscriptionDownload(subscription(url), profiles, 0))
            val service = Robolectric.buildService(SubscriptionRefreshService::class.java).create().get()
            // JobParameters has no public constructor, so the 13-argument one is found by
            // reflection; 61031 is the id the refresh job is scheduled under.
            val params = JobParameters::class.java.constructors.single { it.parameterCount == 13 }
                .newInstance(null, null, 61031, PersistableBundle(), null, null, 0, false, false, false, null, null, null)
            // onStartJob returning true means the work goes on asynchronously, hence the wait on
            // isJobFinished.
            assertTrue(service.onStartJob(params as JobParameters))
            return Shadow.extract<ShadowJobService>(service).also { job -> idleUntil { job.isJobFinished } }
        }
        signIn(context)
        // These nl servers do not match what the panel serves for demo, so the retired legacy-b
        // URL must stay.
        runJob("https://legacy-b.example/sub/demo", parseSubscription(nl).first)
        assertEquals("https://legacy-b.example/sub/demo", ProfileStore.library(context).subscription?.url)
        // Here the stored servers match the panel's demo list, so the URL moves to panel.example.
        val job = runJob("https://legacy-a.example/sub/demo", demo)
        val saved = ProfileStore.library(context)
        assertEquals("https://panel.example/sub/demo", saved.subscription?.url)
        assertEquals(demo.map { it.id }, saved.profiles.map { it.id })
        assertFalse(job.isRescheduleNeeded)
        val next = context.getSystemService(JobScheduler::class.java).getPendingJob(61031)
        // 43_200_000 ms is 12 hours; the lower bound allows up to 200 s between fetch and check.
        assertTrue(next!!.minLatencyMillis in 43_000_000..43_200_000)
    }

    /** refreshDue (late, clock set back, off at zero) and scheduling one job, replaced only on a new time. */
    @Test fun refreshTiming() {
        val old = subscription("https://panel.example/sub/x", fetchedAt = 1_000)
        // 1_000 + 12 × 3_600_000 = 43_201_000.
        assertEquals(43_201_000L, old.nextRefreshAt)
        // A time before fetchedAt counts as a clock set back and makes a refresh due; one
        // millisecond before nextRefreshAt is not due.
        assertEquals(listOf(true, false, true), listOf(999L, 43_200_999L, 43_201_000L).map { old.refreshDue(it) })
        assertFalse(old.copy(refreshHours = 0).refreshDue(Long.MAX_VALUE))
        val scheduler = context.getSystemService(JobScheduler::class.java)
        val fresh = old.copy(fetchedAt = System.currentTimeMillis())
        scheduleSubscriptionRefresh(context, fresh)
        val job = scheduler.getPendingJob(61031)!!
        // Fetched just now, so the delay is close to the full 12 hours, and the job is persisted.
        assertTrue(job.minLatencyMillis in 43_000_000..43_200_000 && job.isPersisted)
        // The target time travels in the extras, so an unchanged target can be recognised on the
        // next call.
        assertEquals(fresh.nextRefreshAt, job.extras.getLong("subscriptionRefreshAt"))
        scheduleSubscriptionRefresh(context, fresh)
        // The same target time leaves the pending job untouched, so the very same instance is
        // returned.
        assertSame(job, scheduler.getPendingJob(61031))
        // reschedule = true replaces the job even when the time is unchanged.
        scheduleSubscriptionRefresh(context, fresh, reschedule = true)
        assertNotSame(job, scheduler.getPendingJob(61031))
        scheduleSubscriptionRefresh(context, old)
        // An overdue subscription is scheduled with no delay.
        assertEquals(0L, scheduler.getPendingJob(61031)!!.minLatencyMillis)
        // An interval of 0 and a null subscription both cancel the pending job.
        scheduleSubscriptionRefresh(context, old.copy(refreshHours = 0))
        assertNull(scheduler.getPendingJob(61031))
        scheduleSubscriptionRefresh(context, fresh); scheduleSubscriptionRefresh(context, null)
        assertNull(scheduler.getPendingJob(61031))
    }

    /** ProfileStore keeps manual servers and refuses a refresh of a changed subscription. */
    @Test fun storeKeepsManualServers() {
        ProfileStore.add(context, server("us.vpn.example", "M"))
        val servers = parseSubscription("$de\n$nl").first
        val sub = subscription("https://panel.example/sub/x")
        ProfileStore.replaceSubscription(context, SubscriptionDownload(sub, servers, 0))
        // The subscription passed as current differs from the stored one, so the refresh is
        // refused with null and nothing changes.
        assertNull(ProfileStore.refreshSubscription(context, sub.copy(title = "old"), SubscriptionDownload(sub, emptyList(), 0)))
        ProfileStore.refreshSubscription(context, sub, SubscriptionDownload(sub.copy(title = "new"), servers.take(1), 0))
        // Subscription servers come first and the manual server keeps its place after them; the
        // title comes from the download.
        assertEquals(listOf("DE", "M") to "new", ProfileStore.library(context).let { it.profiles.map { p -> p.name } to it.subscription?.title })
    }

    /** runPings merges results, skips removed servers, stamps full runs, restores results left running. */
    @Test fun pingMergeAndRestore() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for the initial load so it cannot overwrite the library set below.
        idleUntil { !app.loading }
        val a = server(DE, "A")
        // DOWN is a host that should not answer, giving an unfinished ping.
        val b = server(DOWN, "B")
        app.checkingPings = true
        app.setLibrary(ProfileLibrary(listOf(a, b)))
        // Launches in the activity's scope and idles the looper until that coroutine ends.
        fun run(block: suspend () -> Unit) = app.lifecycleScope.launch { block() }.let { job -> idleUntil { !job.isActive } }
        vpn(VpnPhase.ON)
        app.pings = mapOf(a.id to PingResult.Running, b.id to PingResult.Running)
        // With the VPN on, the supplied saved results replace the Running entries, b is dropped
        // for lack of one, checking stops and no time is stamped.
        run { app.runPings(listOf(a, b), PingTarget.GOOGLE, null, false, mapOf(a.id to PingResult.Finished(7))) }
        assertEquals(listOf(mapOf(a.id to PingResult.Finished(7)), false, null), listOf(app.pings, app.checkingPings, app.lastAutomaticPingAt))
        vpn(VpnPhase.OFF)
        // A run aimed at one server id does not stamp lastAutomaticPingAt.
        run { app.runPings(listOf(a), PingTarget.GOOGLE, a.id, false, emptyMap()) }
        assertNull(app.lastAutomaticPingAt)
        // C is not in the library and gets no result; B fails and is Finished(null); this full run
        // stamps the time.
        run { app.runPings(listOf(a, b, server(NL, "C")), PingTarget.CLOUDFLARE, null, false, emptyMap()) }
        assertEquals(setOf(a.id, b.id), app.pings.keys)
        assertNotNull((app.pings[a.id] as PingResult.Finished).milliseconds)
        assertEquals(PingResult.Finished(null), app.pings[b.id])
        assertNotNull(app.lastAutomaticPingAt)
    }
}
