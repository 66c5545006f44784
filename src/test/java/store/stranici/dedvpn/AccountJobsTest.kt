/*
 * Drives MainActivity's account screen through Compose UI tests against stub services: email and
 * Telegram sign-in, the account subscription, devices, referrals, payments, history, sign-out and
 * server error replies. The rule chain runs the Harness rule outermost. It then runs the `stored`
 * rule, which installs Gate as the default HTTPS socket factory and, for @Stored tests, writes a
 * signed-in session before the activity starts. The compose rule runs innermost. Emailed codes are
 * read from the stub log file, and started intents are taken from Robolectric's queue of started
 * activities.
 */
package store.stranici.dedvpn

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import store.stranici.dedvpn.account.*
import store.stranici.dedvpn.network.RequestFailure
import store.stranici.dedvpn.network.requestHttps
import store.stranici.dedvpn.profile.deviceId

@RunWith(AndroidJUnit4::class)
class AccountJobsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Gate keeps the factory that was the default at construction and restores it after each test.
     */
    private val gate = Gate(HttpsURLConnection.getDefaultSSLSocketFactory())
    /**
     * Set by the `stored` rule; devices() reuses it to query the server directly.
     */
    private var token = ""
    /**
     * Without hold = true the latch opens before the test, so panel connections pass at once; with
     * it they wait until the test counts down. The `finally` puts back the original factory even
     * when the test fails.
     */
    private val stored = TestRule { base, description -> object : Statement() {
        override fun evaluate() {
            val stored = description.getAnnotation(Stored::class.java)
            if (stored?.hold != true) gate.open.countDown()
            HttpsURLConnection.setDefaultSSLSocketFactory(gate)
            try {
                if (stored != null) {
                    val address = email(stored.prefix)
                    // An empty token in the annotation means a fresh session is made through the
                    // email API; any other value, such as "expired", is stored as it is.
                    token = stored.token.ifEmpty { storedSession(address) }
                    accountStorage.write(app, JSONObject().put("token", token).put("email", address).toString())
                }
                base.evaluate()
            } finally {
                HttpsURLConnection.setDefaultSSLSocketFactory(gate.base)
            }
        }
    } }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(Harness()).around(stored).around(compose)

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * `by lazy` keeps the property in a field named "account$delegate"; reflection reads that
     * Lazy, and .value creates the Account if it was not yet created.
     */
    private val account get() = (MainActivity::class.java.getDeclaredField("account\$delegate")
        .apply { isAccessible = true }.get(compose.activity) as Lazy<*>).value as Account

    private fun email(prefix: String = "acc") = "$prefix${System.nanoTime()}@mail.example"

    /**
     * Waits up to 15 s; on timeout it prints what screenText returns for the screen, then rethrows
     * so the test still fails.
     */
    private fun waitText(text: String) = try { compose.waitUntil(15_000) { shown(text) } }
        catch (e: Throwable) { println("SCREEN for $text:\n" + compose.screenText()); throw e }

    /**
     * Clicks only once the UI is idle, the account is not busy and the text is shown.
     * performScrollTo failures are ignored for nodes outside a scrollable container.
     */
    private fun tap(text: String) = compose.waitUntil(15_000) { compose.waitForIdle(); !account.busy && shown(text) }.let { compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick() }

    /**
     * Lazy lists do not compose off-screen items, so every scrollable container is first asked to
     * scroll to a node containing the text; containers lacking one just throw and are skipped.
     */
    private fun shown(text: String): Boolean {
        compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().forEach { list -> runCatching {
            compose.onNode(SemanticsMatcher("list") { it.id == list.id }).performScrollToNode(hasText(text, substring = true))
        } }
        return compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Returns every six-digit code logged for the lowercased address, oldest first; Regex.escape
     * keeps the dots in the address literal.
     */
    private fun codes(email: String) = File(System.getProperty("user.dir"), "stubs/run/standins.log").readLines()
        .mapNotNull { Regex("code for ${Regex.escape(email.lowercase())}: (\\d{6})").find(it)?.groupValues?.get(1) }

    /**
     * Polls up to 150 × 100 ms = 15 s for at least `count` codes and returns the count-th one
     * (1-based); if fewer arrived, the index access throws.
     */
    private fun code(email: String, count: Int = 1): String {
        repeat(150) { if (codes(email).size < count) Thread.sleep(100) }
        return codes(email)[count - 1]
    }

    private fun started(match: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        compose.waitUntil(15_000) {
            compose.waitForIdle()
            // Each polled intent is removed from the queue, so non-matching ones before the match
            // are lost to later calls.
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull(match)?.also { found = it } != null
        }
        return found!!
    }

    /**
     * Goes through the API directly, without the UI, and returns the webSessionToken from the
     * verify reply.
     */
    private fun storedSession(address: String): String {
        requestAccountApi("/web/email/send-code", null, false, JSONObject().put("email", address))
        return requestAccountApi("/web/email/verify", null, false,
            JSONObject().put("email", address).put("code", code(address))).getString("webSessionToken")
    }

    private fun openAccount(vararg wait: String) {
        tap("Аккаунт")
        wait.forEach(::waitText)
    }

    /**
     * Reads the login page without following redirects; the 302 Location is the return link the
     * app would receive.
     */
    private fun returnLink(): String {
        tap("Войти через Telegram")
        val page = started { it.data?.host == "shop.vendor.example" }.data.toString()
        val connection = URL(page).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        assertEquals(302, connection.responseCode)
        return connection.getHeaderField("Location")
    }

    /**
     * Hands the link to the running activity through onNewIntent, as an opened app link would
     * arrive.
     */
    private fun deliver(link: String) = compose.activityRule.scenario.onActivity {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    private fun signInTelegram() {
        openAccount("Войти через Telegram")
        deliver(returnLink())
        waitText("@tg_user")
    }

    /** Bad address and wrong-format code refused, send code, change address, send again, the emailed code signs in. */
    @Test
    fun signInByEmail() {
        val first = email()
        val second = email()
        openAccount("Получить код")
        // "user@" has no domain, so it is refused locally before any code is sent.
        compose.onNodeWithText("Почта").performTextInput("user@")
        tap("Получить код")
        waitText("Введите действующий адрес почты.")
        compose.onNodeWithText("Почта").performTextClearance()
        compose.onNodeWithText("Почта").performTextInput(first)
        tap("Получить код")
        waitText("Код отправлен на $first")
        // Waits until the first code is logged, so the send has finished before the address
        // changes.
        code(first)
        // Five characters including a letter is not a valid code, so the sign-in button must stay
        // disabled.
        compose.onNodeWithText("Код из письма").performTextInput("12a45")
        compose.onNodeWithText("Войти").assertIsNotEnabled()
        tap("Изменить почту")
        compose.onNodeWithText("Почта").performTextClearance()
        compose.onNodeWithText("Почта").performTextInput(second)
        tap("Получить код")
        waitText("Код отправлен на $second")
        code(second)
        tap("Отправить новый код")
        // The resend logged a second code for this address; the newest one is used.
        compose.onNodeWithText("Код из письма").performTextInput(code(second, 2))
        tap("Войти")
        waitText("Подписка добавлена")
        assertTrue(shown(second.lowercase()))
        assertFalse(shown("Вход в DED VPN"))
    }

    /** Telegram start, login page, return link to MainActivity, redeem, session, and the renewal link. */
    @Test
    fun signInWithTelegram() {
        signInTelegram()
        waitText("Подписка добавлена")
        tap("Продлить подписку")
        assertEquals("https://t.me/dedvpn_example_bot?start=renew", started { it.action == Intent.ACTION_VIEW }.dataString)
    }

    /** The account subscription loads by itself, a failed load offers a retry, then it is added; copy and share. */
    @Test
    @Stored(hold = true)
    fun accountSubscription() {
        openAccount("Загружаем серверы…")
        // fail is set before the latch opens, so the load that is already waiting throws "panel
        // unreachable".
        gate.fail = true
        gate.open.countDown()
        waitText("Не удалось загрузить серверы. Попробуйте ещё раз.")
        gate.fail = false
        tap("Повторить загрузку")
        waitText("Подписка добавлена")
        tap("Скопировать ссылку")
        assertEquals(DEMO, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        tap("Отправить ссылку")
        assertEquals(DEMO, shared("Поделиться подпиской"))
        tap("К серверам")
        waitText("Нидерланды")
    }

    /** Device count and limit, the list, remove one, disconnect this app (its own x-hwid). */
    @Test
    @Stored
    fun devices() {
        val name = "Phone${System.nanoTime()}"
        // Fetching the subscription with its own x-hwid registers an extra device under the
        // account.
        requestHttps(DEMO, mapOf("x-hwid" to "hw-$name", "x-device-model" to name))
        openAccount("Подписка добавлена", "Подключено")
        // The text must report the connected count against a limit of 3.
        assertTrue(Regex("Подключено \\d+ из 3").containsMatchIn(compose.screenText()))
        waitText(name)
        val row = compose.onNodeWithText(name).fetchSemanticsNode()
        // The remove button is taken to be the sibling right after the device name in the same
        // parent.
        val button = row.parent!!.children.let { it[it.indexOfFirst { node -> node.id == row.id } + 1] }
        compose.onNode(SemanticsMatcher("after $name") { it.id == button.id }).performClick()
        compose.onNode(hasText("Отключить") and hasAnyAncestor(isDialog())).performClick()
        waitText("Устройство удалено.")
        assertFalse(shown(name))
        fun ids() = requestAccountApi("/web/devices", token, false, JSONObject()).readDevices().items.map { it.id }
        // After removal, the app's own id is still listed and the fake one is gone.
        assertTrue(deviceId(app) in ids() && "hw-$name" !in ids())
        tap("Отключить приложение")
        waitText("Приложение отключено от подписки.")
        assertFalse(deviceId(app) in ids())
    }

    /** Referral link and percent, share an invitation. */
    @Test
    @Stored
    fun invitations() {
        openAccount("Создать реферальную ссылку")
        tap("Создать реферальную ссылку")
        waitText("% с оплаты по вашей ссылке")
        // The decimal separator depends on locale formatting, so both forms are accepted.
        assertTrue(shown("12.5%") || shown("12,5%"))
        tap("Пригласить друга")
        assertTrue(shared("Поделиться приглашением").startsWith("https://shop.example/r/u"))
    }

    /** Period sheet, confirm, order created, payment page opened, continued, checked (stays pending). */
    @Test
    @Stored
    fun planAndPayment() {
        openAccount("Выбрать период")
        tap("Выбрать период")
        waitText("1 месяц")
        tap("Другой срок")
        waitText("12 месяцев")
        tap("1 месяц")
        tap("Создать платёж")
        val page = started { it.action == Intent.ACTION_VIEW }.dataString!!
        assertTrue(page, Regex("https://account-service\\.example/pay/o[0-9a-f]+").matches(page))
        waitText("1 месяц · 199 ₽")
        tap("Открыть окно оплаты")
        assertEquals(page, started { it.action == Intent.ACTION_VIEW }.dataString)
        tap("Проверить оплату")
        waitText("Ожидаем подтверждения оплаты.")
        assertTrue(shown("Открыть окно оплаты"))
    }

    /** History shows the account's orders. */
    @Test
    @Stored
    fun history() {
        openAccount("История")
        tap("История")
        waitText("Платежей пока нет.")
        // The order is created through the API after the screen first showed no payments;
        // reopening History must then list it as pending.
        requestAccountApi("/web/orders", token, false, JSONObject().put("planId", "w1").put("expectedAmount", "59"))
        // Several nodes read "История"; only the clickable one reopens the list.
        compose.onAllNodesWithText("История").filter(hasClickAction()).onFirst().performClick()
        waitText("7 дней · 59 ₽ · ожидает оплаты")
    }

    /** Signing out of a Telegram account clears it here and revokes the session at the server. */
    @Test
    fun signOut() {
        signInTelegram()
        val token = JSONObject(accountStorage.read(app)!!).getString("token")
        tap("Выйти")
        waitText("Вход в DED VPN")
        assertNull(accountStorage.read(app))
        // The token read before sign-out must now be refused with 401.
        val failure = assertThrows(RequestFailure::class.java) { requestAccountApi("/android/telegram/session", token, true) }
        assertEquals(401, failure.status)
    }

    /** readPlan's price rule and readDevices' fallbacks. */
    @Test
    fun planAndDeviceReading() {
        fun plan(price: String) = JSONObject().put("id", "p").put("title", "t").put("rubPrice", price).readPlan()
        // Spaces and the currency sign are dropped and a decimal comma becomes a dot: "299,90 ₽"
        // gives "299.90".
        assertEquals(listOf("1790", "299.90"), listOf(plan("1 790 ₽").amount, plan("299,90 ₽").amount))
        // A zero price, a word and a number with two dots must each throw.
        listOf("0 ₽", "бесплатно", "1.2.3").forEach { assertThrows(it, Exception::class.java) { plan(it) } }
        val devices = JSONObject().put("devices", org.json.JSONArray()
            .put(JSONObject().put("hwid", "a").put("deviceModel", "Unknown device").put("platform", "Device").put("osVersion", "14"))
            .put(JSONObject().put("hwid", "b").put("deviceModel", "Pixel 8").put("platform", "Android").put("osVersion", "15"))
            .put(JSONObject().put("deviceModel", "no id")).put("not an object")).readDevices()
        // The generic "Unknown device"/"Device" pair becomes "Устройство" with the bare version;
        // the entry without hwid and the non-object entry are dropped.
        assertEquals(SubscriptionDevices(listOf(SubscriptionDevice("a", "Устройство", "14"),
            SubscriptionDevice("b", "Pixel 8", "Android 15")), 2, 0), devices)
    }

    /** Error replies: expired stored session (401), wrong code (401), 4th send within a minute (429), NONE state, mismatched amount (409). */
    @Test
    @Stored(token = "expired")
    fun errorReplies() {
        // The stored "expired" token is refused, and the screen falls back to sign-in with storage
        // cleared.
        openAccount("Сессия истекла. Войдите снова.", "Вход в DED VPN")
        assertNull(accountStorage.read(app))
        val address = email("nosub")
        compose.onNodeWithText("Почта").performTextInput(address)
        tap("Получить код")
        val right = code(address)
        // The right code plus one, wrapped and padded to six digits, is always wrong: 999999 gives
        // 000000.
        compose.onNodeWithText("Код из письма").performTextInput("%06d".format((right.toInt() + 1) % 1_000_000))
        tap("Войти")
        waitText("Проверьте код из письма.")
        // With the first send, three resends make four sends within a minute; the fourth gets 429.
        repeat(3) {
            tap("Отправить новый код")
            compose.waitUntil(15_000) { !account.busy }
        }
        waitText("Слишком много запросов. Попробуйте чуть позже.")
        compose.onNodeWithText("Код из письма").performTextClearance()
        // The refused fourth send logged no code, so the third one is still current.
        compose.onNodeWithText("Код из письма").performTextInput(code(address, 3))
        tap("Войти")
        waitText("К этой почте подписка не привязана.")
        // Amount "198" does not match the 199 ₽ price, so the server answers 409 and no payment is
        // kept.
        account.checkout(Plan("m1", "1 месяц", "199 ₽", "198", 30, true))
        waitText("Заказ или тариф изменился. Проверьте оплату и обновите тарифы.")
        assertNull(account.payment)
    }

    /** receiveTelegramReturn: wrong scheme, host, path, port, 1 or 3 parts, bad characters are ignored; port 443 signs in. */
    @Test
    fun telegramReturnChecks() {
        openAccount("Войти через Telegram")
        // The fragment after '#' holds the attempt and the receipt, joined by a dot.
        val (attempt, receipt) = returnLink().substringAfter('#').split('.')
        waitText("Подтвердите вход в Telegram")
        val path = "portal.example/android/telegram/return#"
        // Each link breaks one rule: scheme, host, path, port, one part, three parts or a stray
        // character; each must leave the screen waiting.
        listOf("http://$path$attempt.$receipt", "https://shop.example/android/telegram/return#$attempt.$receipt",
            "https://portal.example/android/telegram/returned#$attempt.$receipt", "https://portal.example:8443/android/telegram/return#$attempt.$receipt",
            "https://$path$attempt", "https://$path$attempt.$receipt.$receipt", "https://$path$attempt.$receipt!").forEach {
            deliver(it)
            compose.waitForIdle()
            assertTrue(it, shown("Подтвердите вход в Telegram"))
        }
        // An explicit 443 is the default HTTPS port, so this link is accepted.
        deliver("https://portal.example:443/android/telegram/return#$attempt.$receipt")
        waitText("@tg_user")
    }

    /** Account subscription state DIFFERENT: another subscription is tracked, replaced on confirm, then ADDED. */
    @Test
    fun replaceDifferentSubscription() {
        val token = "acc${System.nanoTime()}"
        panel(token, vless("fi.vpn.example", "Своя Финляндия"))
        tap("Серверы")
        tap("Добавить")
        tap("Добавить подписку")
        compose.onNodeWithText("https://…").performTextInput("https://panel.example/sub/$token")
        // Index 0 is the screen's button; index 1 is the dialog's confirm button.
        compose.onAllNodesWithText("Добавить")[1].performClick()
        waitText("Своя Финляндия")
        compose.onNodeWithContentDescription("Назад").performClick()
        val address = email()
        accountStorage.write(app, JSONObject().put("token", storedSession(address)).put("email", address).toString())
        // Recreating makes the activity read the session just written to storage.
        compose.activityRule.scenario.recreate()
        openAccount("Заменить серверы аккаунтом")
        tap("Заменить серверы аккаунтом")
        tap("Заменить")
        waitText("Подписка добавлена")
        tap("К серверам")
        waitText("Нидерланды")
        assertFalse(shown("Своя Финляндия"))
    }

    /**
     * Checks the chooser title and that it wraps an ACTION_SEND, then returns the shared text.
     */
    private fun shared(title: String): String {
        val chooser = started { it.action == Intent.ACTION_CHOOSER }
        assertEquals(title, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        return send.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    /**
     * Only the two host-name createSocket overloads are gated, and only for panel.example; if the
     * latch stays closed for 30 s, await returns false and the connection proceeds.
     */
    private class Gate(val base: SSLSocketFactory) : SSLSocketFactory() {
        @Volatile var fail = false
        val open = CountDownLatch(1)
        private fun pass(host: String?) {
            if (host == "panel.example" && open.await(30, TimeUnit.SECONDS) && fail) throw IOException("panel unreachable")
        }
        override fun createSocket(s: Socket, host: String, port: Int, close: Boolean): Socket = pass(host).let { base.createSocket(s, host, port, close) }
        override fun createSocket(host: String, port: Int): Socket = pass(host).let { base.createSocket(host, port) }
        override fun getDefaultCipherSuites(): Array<String> = base.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = base.supportedCipherSuites
        override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int): Socket = base.createSocket(host, port, local, localPort)
        override fun createSocket(host: InetAddress, port: Int): Socket = base.createSocket(host, port)
        override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int): Socket = base.createSocket(host, port, local, localPort)
    }
}

/**
 * Runtime retention lets the `stored` rule read the annotation from the test description.
 */
@Retention(AnnotationRetention.RUNTIME)
private annotation class Stored(val prefix: String = "acc", val token: String = "", val hold: Boolean = false)

/**
 * Subscription link the stub account returns; copied and shared text must equal it.
 */
private const val DEMO = "https://panel.example/sub/demo"
