/*
 * Holds the account's session and cabinet data as Compose-observable properties, and runs each
 * user action against the server API. Every public action goes through job, which allows one
 * action at a time, clears status when it starts and sets it on failure. api captures the current
 * token and sign-in kind, then makes the request on the IO dispatcher. The token, email or
 * Telegram name, and any open order are kept in encrypted storage. restore reads that storage
 * once, and save, verifyCode, completeTelegram and signOut rewrite or clear it. Telegram sign-in
 * has two halves: beginTelegramSignIn stores an attempt with a secret proof, and completeTelegram later
 * redeems that attempt.
 */
package store.stranici.dedvpn.account

import android.content.Context
import android.util.Base64
import android.util.Patterns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import store.stranici.dedvpn.network.RequestFailure
import store.stranici.dedvpn.network.httpsUrl
import store.stranici.dedvpn.profile.EncryptedFile
import store.stranici.dedvpn.profile.deviceId
import java.math.BigDecimal
import org.json.JSONArray
import store.stranici.dedvpn.network.requestHttps

/**
 * The class only hands https URLs to openUrl and openTelegramLogin, and uses context only for
 * storage reads and writes.
 */
class Account(
    internal val context: Context,
    private val scope: CoroutineScope,
    private val openUrl: (String) -> Unit,
    private val openTelegramLogin: (String) -> Unit,
) {
    /**
     * Once set, restore returns at once, so stored values never overwrite state that has changed
     * since.
     */
    private var loaded = false
    internal var token: String? = null
    /**
     * Holds the attempt and proof between beginTelegramSignIn and completeTelegram, and is cleared
     * whenever a session is stored or the user signs out.
     */
    internal val pendingTelegram = EncryptedFile("telegram-login.enc", "ded-vpn-telegram-login")

    var email by mutableStateOf<String?>(null)
        private set
    /**
     * Non-null only while a code sent to this address is awaited; verifyCode does nothing while it
     * is null.
     */
    var codeFor by mutableStateOf<String?>(null)
        private set
    var telegramName by mutableStateOf<String?>(null)
        private set
    var telegramUrl by mutableStateOf<String?>(null)
        private set
    var subscriptionUrl by mutableStateOf<String?>(null)
        private set
    /**
     * Tells a null subscriptionUrl after a successful sync apart from one that was never fetched.
     */
    var subscriptionChecked by mutableStateOf(false)
        private set
    var plans by mutableStateOf<List<Plan>>(emptyList())
        private set
    var referralLink by mutableStateOf<String?>(null)
        private set
    var referralPercent by mutableStateOf<Double?>(null)
        private set
    var payment by mutableStateOf<Order?>(null)
        private set
    var devices by mutableStateOf<SubscriptionDevices?>(null)
        private set
    /** Lines of the payment history, filled by loadLedger. */
    var ledger by mutableStateOf<List<String>?>(null)
        private set
    var busy by mutableStateOf(false)
        internal set
    var status by mutableStateOf<String?>(null)
        internal set
    val displayName get() = telegramName ?: email
    /**
     * Email sessions use paths under /web and Telegram sessions the bare path, so
     * "$accountApiPrefix/devices" becomes "/web/devices" for an email account.
     */
    private val accountApiPrefix get() = if (telegramName == null) "/web" else ""

    /**
     * The account is synced only when the restored data names a user.
     */
    fun open() {
        if (loaded) return
        job("Не удалось открыть кабинет.") {
            restore()
            if (displayName != null) syncAccount()
        }
    }

    private suspend fun restore() {
        if (loaded) return
        val stored = withContext(Dispatchers.IO) { accountStorage.read(context)?.let(::JSONObject) }
        token = stored?.optString("token")?.takeIf(String::isNotBlank)
        email = stored?.optString("email")?.takeIf(String::isNotBlank)
        telegramName = stored?.optString("telegramName")?.takeIf(String::isNotBlank)
        // Rebuilding the stored order lets openCheckout and checkPayment resume after a
        // restart. A malformed entry throws before loaded is set, and job reports this as the open
        // failure.
        payment = stored?.optJSONObject("order")?.let {
            Order(it.getString("id"), it.getJSONObject("plan").readPlan())
        }
        loaded = true
    }

    fun beginTelegramSignIn() = job("Вход через Telegram пока недоступен. Можно войти по почте.") {
        // When a session already exists, check throws, and job shows the failure message.
        check(token == null)
        // Only the hash of the proof is sent now; the proof itself is sent on redeem.
        val proof = ByteArray(32).also(SecureRandom()::nextBytes).let {
            Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        }
        // Gives lowercase hex SHA-256 of the proof's base64url text: 32 random bytes make a
        // 43-character proof and a 64-character hash.
        val hash = MessageDigest.getInstance("SHA-256").digest(proof.encodeToByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        val started = api("/android/telegram/start", JSONObject().put("proofHash", hash))
        val attempt = started.getString("attempt")
        // The attempt is matched against telegramValue before it is stored or put into the login
        // URL's query.
        check(telegramValue.matches(attempt))
        // The attempt is stored before the login opens, so completeTelegram can match it even in a
        // later process.
        withContext(Dispatchers.IO) { pendingTelegram.write(context, JSONObject().put("attempt", attempt).put("proof", proof).toString()) }
        status = "Подтвердите вход в Telegram и вернитесь в DED VPN."
        openTelegramLogin("https://shop.vendor.example/api/android/telegram/open?attempt=$attempt")
    }

    fun completeTelegram(attempt: String, receipt: String) = job(
        "Не удалось завершить вход через Telegram. Начните вход снова.",
        "Время входа истекло. Начните вход снова.",
    ) {
        // The callback may be the first call after the app starts, so stored state is loaded
        // first, and an existing session makes the callback a no-op.
        restore()
        if (token != null) return@job
        val pending = withContext(Dispatchers.IO) { pendingTelegram.read(context)?.let(::JSONObject) }
        // The server is not called when nothing is stored or when the attempt differs from the
        // stored one.
        if (pending?.optString("attempt") != attempt) {
            status = "Начните вход из DED VPN на этом телефоне."
            return@job
        }
        val session = api(
            "/android/telegram/redeem",
            JSONObject()
                .put("attempt", attempt)
                .put("receipt", receipt)
                .put("proof", pending.getString("proof")),
        )
        val nextToken = session.getString("sessionToken")
        val displayName = session.getString("displayName")
        check(nextToken.isNotBlank() && displayName.isNotBlank())
        withContext(Dispatchers.IO) {
            // Only the token and telegramName are written, so a previously stored email or order
            // is dropped.
            accountStorage.write(context, JSONObject().put("token", nextToken).put("telegramName", displayName).toString())
            pendingTelegram.clear(context)
        }
        token = nextToken
        // Setting telegramName before syncAccount switches api and accountApiPrefix to the
        // Telegram paths.
        telegramName = displayName
        codeFor = null
        syncAccount()
    }

    fun sendCode(value: String) {
        val email = value.trim()
        // Addresses over 254 characters are refused even when the pattern matches.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches() || email.length > 254) {
            status = "Введите действующий адрес почты."
            return
        }
        job("Не удалось отправить код.") {
            api("/web/email/send-code", JSONObject().put("email", email))
            codeFor = email
            status = "Код отправлен."
        }
    }

    fun changeEmail() {
        codeFor = null
        status = null
    }

    fun verifyCode(value: String) {
        val email = codeFor ?: return
        val code = value.trim()
        // Needs exactly six ASCII digits; trim only removes outer spaces, so "123 456" still
        // fails.
        if (!Regex("[0-9]{6}").matches(code)) {
            status = "Введите шесть цифр из письма."
            return
        }
        // Passing the second message makes a 401 show the check-your-code text instead of the
        // generic failure.
        job("Не удалось проверить код.", "Проверьте код из письма.") {
            val session = api("/web/email/verify", JSONObject().put("email", email).put("code", code))
            val nextToken = session.getString("webSessionToken")
            check(nextToken.isNotBlank())
            // Falls back to the typed address when the response has no email.
            val nextEmail = session.optString("email", email)
            withContext(Dispatchers.IO) {
                accountStorage.write(context, JSONObject().put("token", nextToken).put("email", nextEmail).toString())
                pendingTelegram.clear(context)
            }
            token = nextToken
            this.email = nextEmail
            codeFor = null
            syncAccount()
        }
    }

    fun refresh() = job("Не удалось обновить кабинет.") { syncAccount() }

    fun loadPlans() = job("Не удалось загрузить тарифы.") { syncPlans() }

    fun createReferralLink() = job("Не удалось загрузить приглашения.") {
        val link = api("$accountApiPrefix/referral")
        // A null from httpsUrl counts the same as a disabled link.
        referralLink = if (link.optBoolean("enabled")) httpsUrl(link.optString("url")) else null
        // optDouble yields NaN when the field is absent, so a missing, infinite or negative value
        // becomes null, while 12.5 is kept.
        referralPercent = link.optJSONObject("affiliate")?.optDouble("effectivePercent")?.takeIf { it.isFinite() && it >= 0.0 }
        if (referralLink == null) status = "Приглашения сейчас недоступны."
    }

    fun loadDevices() = job("Не удалось загрузить устройства.") {
        devices = api("$accountApiPrefix/devices", JSONObject()).readDevices()
    }

    fun removeDevice(device: SubscriptionDevice) = job("Не удалось удалить устройство.") {
        // The delete response carries the updated list, so no second fetch is needed.
        devices = api("$accountApiPrefix/devices/delete", JSONObject().put("hwid", device.id)).readDevices()
        status = "Устройство удалено."
    }

    /** Removes this app's own device id (the x-hwid it sends to the panel) from the subscription. */
    fun removeThisDevice() = job("Не удалось отключить приложение.") {
        val hwid = withContext(Dispatchers.IO) { deviceId(context) }
        devices = api("$accountApiPrefix/devices/delete", JSONObject().put("hwid", hwid)).readDevices()
        status = "Приложение отключено от подписки."
    }

    fun loadLedger() = job("Не удалось загрузить историю.") {
        val orders = api("$accountApiPrefix/history", JSONObject()).getJSONArray("orders")
        ledger = (0 until orders.length()).map { index ->
            val order = orders.getJSONObject(index)
            val plan = order.getJSONObject("plan").readPlan()
            val state = when (order.optString("status")) {
                "COMPLETED" -> "оплачен"
                "PENDING" -> "ожидает оплаты"
                else -> "закрыт"
            }
            "${plan.title} · ${plan.price} · $state"
        }
    }

    fun checkout(plan: Plan) = job("Не удалось создать платёж.") {
        // Only one open order is allowed; a second checkout fails until the first is cleared.
        check(token != null && payment == null)
        val order = api(
            "$accountApiPrefix/orders",
            JSONObject().put("planId", plan.id).put("expectedAmount", plan.amount),
        )
        payment = Order(order.getString("id"), plan)
        // The order is saved before the payment page opens, so it survives an openPayment failure
        // or an app restart.
        save()
        openPayment()
    }

    fun openCheckout() = job("Не удалось открыть оплату.") { openPayment() }

    fun checkPayment() {
        val order = payment ?: return
        job("Не удалось проверить оплату.") {
            val detail = api("$accountApiPrefix/orders/${order.id}")
            // An unknown or missing status keeps the order for a later check.
            when (detail.optString("status")) {
                "COMPLETED" -> { closePayment(); syncAccount(); status = "Оплата подтверждена. Подписка обновлена." }
                "EXPIRED", "REFUNDED", "CANCELED", "FAILED" -> { closePayment(); syncPlans(); status = "Этот платёж закрыт." }
                else -> status = "Ожидаем подтверждения оплаты."
            }
        }
    }

    fun signOut() = job("Не удалось выйти из кабинета.") {
        // The server session is revoked only for Telegram sign-ins.
        if (telegramName != null) {
            try {
                api("/android/telegram/revoke", JSONObject())
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Revoking is best effort; the local session is cleared anyway.
            }
        }
        withContext(Dispatchers.IO) {
            accountStorage.clear(context)
            pendingTelegram.clear(context)
        }
        clearAccount()
    }

    private suspend fun syncAccount() {
        val profile = api(accountSessionPath(telegramName != null))
        val nextUrl = accountSubscriptionUrl(profile)
        // The device list is dropped when the subscription URL changes, so devices of the old
        // subscription are not shown.
        if (subscriptionUrl != nextUrl) devices = null
        subscriptionUrl = nextUrl
        subscriptionChecked = true
        telegramUrl = httpsUrl(profile.optString("telegramUrl"))
    }

    private suspend fun syncPlans() {
        plans = api("/config").getJSONArray("plans").let { array ->
            (0 until array.length()).mapNotNull { runCatching { array.getJSONObject(it).readPlan() }.getOrNull() }
        }
        if (plans.isEmpty()) status = "Сейчас нет доступных тарифов."
    }

    private suspend fun openPayment() {
        val order = checkNotNull(payment)
        val detail = api("$accountApiPrefix/orders/${order.id}")
        // The order is checked again first, so a completed or closed order is never sent to
        // payment.
        when (detail.optString("status")) {
            "COMPLETED" -> { closePayment(); syncAccount(); status = "Этот платёж уже подтверждён."; return }
            "EXPIRED", "REFUNDED", "CANCELED", "FAILED" -> { closePayment(); syncPlans(); status = "Этот платёж закрыт."; return }
        }
        val payment = try {
            api("$accountApiPrefix/payments/platega", JSONObject().put("orderId", order.id))
        } catch (failure: RequestFailure) {
            // A 409 Conflict, when the order detail has no non-blank paymentId, clears the order
            // and reloads plans before rethrowing, so job still shows the failure. Any other
            // failure keeps the order.
            if (failure.status != 409 || (!detail.isNull("paymentId") && detail.optString("paymentId").isNotBlank())) throw failure
            closePayment()
            syncPlans()
            throw failure
        }
        // checkNotNull throws when the response has no URL that httpsUrl accepts.
        openUrl(checkNotNull(httpsUrl(payment.optString("url"))))
    }

    /** Drops the open order so another plan can be chosen. */
    fun clearPayment() = job("Не удалось сбросить платёж.") { closePayment() }

    private suspend fun closePayment() {
        payment = null
        save()
    }

    private suspend fun save() {
        // The whole record is rewritten each time; order is null when no payment is open.
        val order = payment?.let { JSONObject().put("id", it.id).put("plan", it.plan.toJson()) }
        withContext(Dispatchers.IO) {
            accountStorage.write(context, JSONObject().put("token", token).put("email", email).put("order", order).put("telegramName", telegramName).toString())
        }
    }

    /**
     * loaded is left set, so a later open does not read the storage that signOut has just cleared.
     */
    internal fun clearAccount() {
        token = null
        email = null
        telegramName = null
        telegramUrl = null
        subscriptionUrl = null
        subscriptionChecked = false
        codeFor = null
        plans = emptyList()
        referralLink = null
        referralPercent = null
        payment = null
        devices = null
        ledger = null
    }

    /**
     * A call made while busy is dropped, not queued. busy is reset in finally, so it is cleared
     * even after failure or cancellation.
     */
    private fun job(failure: String, unauthorized: String? = null, block: suspend () -> Unit) {
        if (busy) return
        busy = true
        status = null
        scope.launch { runAccountJob(unauthorized, failure, block) }
    }

    private suspend fun api(path: String, body: JSONObject? = null): JSONObject {
        // The token and sign-in kind are read before switching dispatchers, so each request uses
        // the values at call time.
        val savedToken = token
        val hasTelegram = telegramName != null
        return withContext(Dispatchers.IO) { accountApi(path, savedToken, hasTelegram, body) }
    }
}

/*
 * Reads the encrypted saved session, fetches the user's subscription link from the account
 * service, and turns service JSON into plan and device models. savedAccountSubscriptionUrl chains
 * these steps: it reads the token and uses the presence of a Telegram name to choose the session
 * path and header. It then calls requestAccountApi and extracts the link. readPlan and Plan.toJson
 * are counterparts, so saved plans can be read back.
 */
const val ACCOUNT_ORIGIN = "https://account-service.example"
/**
 * Holds the session as a JSON object with a token and, for Telegram sessions, a telegramName.
 */
internal val accountStorage = EncryptedFile("account-v1.enc", "ded-vpn-web-session-v1")
val telegramValue = Regex("[A-Za-z0-9_-]{32,64}")

/**
 * Returns null when nothing is saved or the saved token is blank.
 */
fun savedAccountSubscriptionUrl(context: Context): String? {
    val saved = accountStorage.read(context) ?: return null
    val data = JSONObject(saved)
    val token = data.optString("token").takeIf(String::isNotBlank) ?: return null
    val telegram = data.optString("telegramName").isNotBlank()
    // The telegramName flag must match how the token was issued, because it selects both the path
    // and the header name.
    val response = requestAccountApi(accountSessionPath(telegram), token, telegram)
    return accountSubscriptionUrl(response)
}

internal fun accountSessionPath(telegram: Boolean): String =
    if (telegram) "/android/telegram/session" else "/web/session"

internal fun accountSubscriptionUrl(data: JSONObject): String? =
    httpsUrl(data.optJSONObject("remnawaveUser")?.optString("subscriptionUrl"))

internal fun requestAccountApi(
    path: String,
    token: String?,
    telegram: Boolean,
    body: JSONObject? = null
): JSONObject {
    val tokenHeader = if (telegram) "X-Android-Telegram-Token" else "X-Web-Session-Token"
    // A null token sends no header at all rather than an empty one.
    val headers = token?.let { mapOf(tokenHeader to it) } ?: emptyMap()
    val response = requestHttps(
        ACCOUNT_ORIGIN + "/api" + path,
        headers,
        body?.toString()
    )
    // An empty reply becomes an empty object, so callers see missing fields rather than a parse
    // error.
    return if (response.body.isBlank()) JSONObject() else JSONObject(response.body)
}

internal fun JSONObject.readPlan(): Plan {
    val price = getString("rubPrice")
    // Keep only the numeric part of the displayed price, using '.' as decimal separator
    val amount = price.replace(Regex("[^0-9,.]"), "").replace(',', '.')
    // Throws on an empty or non-positive amount; for example, "299,90 ₽" becomes "299.90" and
    // passes.
    check(BigDecimal(amount).signum() > 0)
    return Plan(
        getString("id"),
        getString("title"),
        price,
        amount,
        optInt("days"),
        optBoolean("featured")
    )
}

internal fun JSONObject.readDevices(): SubscriptionDevices {
    val array: JSONArray = getJSONArray("devices")
    val items = buildList {
        for (i in 0 until array.length()) {
            val device = array.optJSONObject(i) ?: continue
            // Entries that are not objects or have no hwid are skipped.
            val id = device.optString("hwid").takeIf(String::isNotBlank) ?: continue
            val model = device.optString("deviceModel").let {
                if (it.isBlank() || it == "Unknown device") "Устройство" else it
            }
            val description = listOf(device.optString("platform"), device.optString("osVersion"))
                .filter(String::isNotBlank)
                .filterNot { it == "Device" }
                .joinToString(" ")
            add(SubscriptionDevice(id, model, description))
        }
    }
    // total falls back to the number of kept items, and limit falls back to 0.
    return SubscriptionDevices(items, optInt("total", items.size), optInt("limit"))
}

/**
 * amount is not written; readPlan derives it again from rubPrice.
 */
internal fun Plan.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("title", title)
    .put("rubPrice", price)
    .put("days", days)
    .put("featured", featured)
