/*
 * Constants: the ping refresh interval and the removed-subscription key, which the ping loop and
 * the subscription removal share, and the Telegram return host and path.
 */
package store.stranici.dedvpn

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.auth.AuthTabIntent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import store.stranici.dedvpn.account.Account
import store.stranici.dedvpn.account.telegramValue
import store.stranici.dedvpn.network.httpsUrl
import store.stranici.dedvpn.network.Update
import store.stranici.dedvpn.profile.ProfileLibrary
import store.stranici.dedvpn.profile.ServerProfile
import store.stranici.dedvpn.profile.Subscription
import store.stranici.dedvpn.profile.refreshSavedSubscription
import store.stranici.dedvpn.profile.scheduleSubscriptionRefresh
import store.stranici.dedvpn.profile.subscriptionIdentity
import store.stranici.dedvpn.ui.AccountSubscriptionState
import store.stranici.dedvpn.ui.DedVpnScreen
import store.stranici.dedvpn.ui.PingResult
import store.stranici.dedvpn.vpn.DedVpnService
import store.stranici.dedvpn.vpn.ServiceResult
import store.stranici.dedvpn.vpn.VpnPhase
import store.stranici.dedvpn.vpn.WebService
import java.io.File
import java.security.MessageDigest

internal const val PING_REFRESH_INTERVAL = 1800000L
internal const val REMOVED_ACCOUNT_SUBSCRIPTION = "removedAccountSubscription"
private const val TELEGRAM_RETURN_HOST = "shop.example"
private const val TELEGRAM_RETURN_PATH = "/android/telegram/return"

/*
 * Hosts the app's single screen and keeps all of its UI state as Compose mutable state, which
 * setContent passes to DedVpnScreen along with callbacks into the methods below. The saved library
 * is loaded on IO in onCreate, and every later library change goes through setLibrary or
 * applyProfiles, which keep the selection, ping cache and service-check results in step with the
 * current profile list. Long operations first raise a busy flag (saving, loading, checkingPings,
 * checkingUpdate, downloadingUpdate), and conflicting entry points return early while it is set.
 * Connecting runs askVpnPermission, then the VPN consent result, then requestNotification, then
 * startPendingProfile, with pendingProfile carrying the profile id through each step.
 */
class MainActivity : ComponentActivity() {

    internal var profiles by mutableStateOf<List<ServerProfile>>(emptyList()); private set
    internal var subscription by mutableStateOf<Subscription?>(null); private set
    private var selectedId by mutableStateOf<String?>(null)

    private var favorites by mutableStateOf<Set<String>>(emptySet())
    internal var recentProfiles by mutableStateOf<List<String>>(emptyList())
    /**
     * loading starts true and is cleared only in the finally of the first library load in
     * onCreate. Until then the save, remove and automatic ping paths all return early.
     */
    internal var loading by mutableStateOf(true); private set; internal var saving by mutableStateOf(false)
    internal var message by mutableStateOf<String?>(null); internal var editMessage by mutableStateOf<String?>(null)
    internal var accountImportFailure by mutableStateOf<Pair<String, String>?>(null)
    internal var importedCount by mutableStateOf(0)
    /**
     * pendingProfile holds the id of the profile waiting to connect while the system permission
     * dialogs are open. It is kept in the instance state so the flow can finish after the activity
     * is recreated.
     */
    private var pendingProfile: String? = null; internal var settings by mutableStateOf(Settings()); private set
    /**
     * openAccountFromTelegram and openNews are counters, not flags: each incoming event increments
     * them, so the screen receives a new value even when the same event repeats.
     */
    private var sharedUrl by mutableStateOf<String?>(null); private var openAccountFromTelegram by mutableStateOf(0)
    private var openNews by mutableStateOf(0)
    internal val preferences by lazy { getSharedPreferences("ui", MODE_PRIVATE) }
    private val account by lazy { Account(this, lifecycleScope, ::openUrl, ::openTelegramLogin) }

    // Состояние пинга и доступности сервисов
    internal var pings by mutableStateOf<Map<String, PingResult>>(emptyMap())
    internal var checkingPings by mutableStateOf(false)
    /**
     * Holds the SystemClock.elapsedRealtime value of the last full automatic ping, so it keeps
     * counting during deep sleep and ignores wall-clock changes. Null means no full ping has been
     * recorded yet, or the ping target has changed since.
     */
    internal var lastAutomaticPingAt: Long? = null
    private var pingJob: Job? = null
    internal var serviceResults by mutableStateOf<Map<String, Map<WebService, ServiceResult>>>(emptyMap())
    /**
     * Holds the ids of profiles whose service probe is running. While it is non-empty, both ping
     * and checkServices refuse to start, so pings and probes never overlap.
     */
    internal var pendingServiceChecks by mutableStateOf<Set<String>>(emptySet())
    internal var runningServiceCheck by mutableStateOf<String?>(null)
    private var serviceJob: Job? = null

    private var appChoices by mutableStateOf<List<InstalledApp>?>(null)
    private var update by mutableStateOf<Update?>(null)
    private var updateStatus by mutableStateOf<String?>(null)
    private var appNotice by mutableStateOf<String?>(null)
    private var checkingUpdate by mutableStateOf(false)
    private var downloadingUpdate by mutableStateOf(false)
    private var showReleaseNotes by mutableStateOf(false)
    /**
     * Holds the APK that was last downloaded for the current update, so a repeated install tap can
     * reuse it. findUpdate drops it when the feed reports a different update.
     */
    private var preparedUpdate: File? = null
    /**
     * Set once per activity instance, so the priority refresh for missing upload and download byte
     * counts is attempted only once rather than on every refreshIfDue call.
     */
    private var requestedTrafficDetails = false

    /**
     * Only an OK result that carries a URI goes on to receiveTelegramReturn, which applies the
     * same host, path and fragment checks as a link opened from outside the app.
     */
    private val telegramLogin = AuthTabIntent.registerActivityResultLauncher(this) { result ->
        if (result.resultCode == Activity.RESULT_OK) result.resultUri?.let(::receiveTelegramReturn)
    }
    /**
     * If the user refuses VPN consent, the pending profile is dropped and a hint is shown. If they
     * accept, the notification step runs next.
     */
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) requestNotification() else pendingProfile = null.also {
            message = "Разрешите VPN в системном окне, чтобы подключиться."
        }
    }
    /**
     * Runs whether or not the notification permission is granted, so refusing notifications never
     * blocks the connection.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        startPendingProfile()
    }
    /**
     * Runs after the user comes back from the system page for installing unknown apps. It checks
     * the permission again instead of trusting the result code, and does nothing if no downloaded
     * file is waiting.
     */
    private val installPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val file = preparedUpdate ?: return@registerForActivityResult
        if (packageManager.canRequestPackageInstalls()) openInstaller(file)
        else updateStatus = "Для установки разрешите обновление из DED VPN в настройках Android."
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        settings = Settings.load(this)
        // A recreated activity gets its old intent back, so a share or news intent is read only on
        // first creation, to avoid handling it twice. A VIEW intent is still read, because it is
        // the login return link.
        if (savedInstanceState == null || intent.action == Intent.ACTION_VIEW)
            readIncomingIntent(intent)
        pendingProfile = savedInstanceState?.getString("pendingProfile")
        selectedId = preferences.getString("selectedProfile", null)
        // Release notes are offered only on a normal launch when the stored marker is below the
        // version code, the value dismissReleaseNotes writes. On a fresh install (lastUpdateTime
        // not later than firstInstallTime), the notes are marked as seen without being shown.
        if (preferences.getInt("seenReleaseNotes", 0) < BuildConfig.VERSION_CODE && intent.action == Intent.ACTION_MAIN) {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            if(packageInfo.lastUpdateTime > packageInfo.firstInstallTime) showReleaseNotes = true else
                dismissReleaseNotes()
        }
        favorites = preferences.getStringSet("favoriteProfiles", emptySet()).orEmpty().toSet()
        // The recent list is stored as one comma-joined string. Blank pieces are dropped, so an
        // empty stored value gives an empty list instead of one empty id.
        recentProfiles = preferences.getString("recentProfiles", "").orEmpty()
            .split(',').filter { it.isNotBlank() }

        lifecycleScope.launch {
            // distinctUntilChanged reacts only to changes of phase, so each move into ON triggers
            // at most one due-check, however often the rest of the state changes.
            DedVpnService.state.map { it.phase }.distinctUntilChanged().collect {
                if (it == VpnPhase.ON) refreshIfDue()
            }
        }
        // reportEmpty is false here, so the startup check stays quiet when there is no update or
        // the check fails.
        findUpdate(false)
        // A saved session is synced at start, so its subscription can be added by itself.
        account.open()

        lifecycleScope.launch {
            try {
                // loading is cleared in finally even when the load fails. pingOnOpen and
                // refreshIfDue run only after that, because both return early while loading is
                // true or no subscription is set.
                setLibrary(withContext(Dispatchers.IO) { loadProfileLibrary() })
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { message = "Не удалось открыть сохранённые профили." }
            finally { loading = false }
            pingOnOpen()
            refreshIfDue()
        }
        // repeatOnLifecycle cancels this loop when the activity stops and restarts it on the next
        // start. Polling therefore runs only while the screen is visible.
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (isActive) {
                delay(3_000)
                val current = subscription
                // Every 3 seconds, while DedVpnService.needsTrafficDetails() reports true, the
                // saved subscription is refreshed with priority. Failures are swallowed by
                // runCatching, and the result is not applied to the UI here.
                if (current != null && DedVpnService.needsTrafficDetails())
                    runCatching { refreshSavedSubscription(this@MainActivity, current.url, force = true) }
            }
        } }
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (isActive) {
                delay(60_000)
                // Gives a once-a-minute chance to run the subscription refresh even when nothing
                // else triggers it. refreshIfDue decides whether it is actually due.
                refreshIfDue()
            }
        } }
        // The automatic ping every 30 minutes, the reload after the store changes (for example
        // after the background refresh) and the Recent list follow the same lifetime.
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { pingLoop() } }
        lifecycleScope.launch { collectRevisions() }
        lifecycleScope.launch { ActiveProfileFlow(DedVpnService.state).collect(RecentProfilesCollector(this@MainActivity)) }
        setContent {
            val vpn by DedVpnService.state.collectAsStateWithLifecycle()
            val accountSubscription = account.subscriptionUrl
            val trackedSubscription = subscription
            val trackedSubscriptionUrl = trackedSubscription?.url
            // A recorded failure is shown only while the account still offers the URL that failed.
            // Once the account URL changes, the old failure no longer blocks adding.
            val addFailure = accountImportFailure?.takeIf { it.first == accountSubscription }?.second
            // Automatic adding needs four things: an account URL, no tracked subscription, no
            // recorded failure for that URL, and a fingerprint that differs from the one stored
            // when the user removed an account subscription. The last check keeps a removed
            // subscription from coming back by itself.
            val canAdd = accountSubscription != null && trackedSubscriptionUrl == null &&
                addFailure == null &&
                preferences.getString(REMOVED_ACCOUNT_SUBSCRIPTION, null) !=
                subscriptionFingerprint(accountSubscription)
            // The order matters. A matching identity wins first. canAdd also reports LOADING,
            // because the LaunchedEffect below is about to start the import. DIFFERENT means
            // another subscription is tracked, and AVAILABLE covers the cases where automatic
            // adding is blocked by a failure or an earlier removal.
            val accountState = when {
                accountSubscription == null -> AccountSubscriptionState.NONE
                trackedSubscriptionUrl != null && subscriptionIdentity(trackedSubscriptionUrl) ==
                        subscriptionIdentity(accountSubscription) -> AccountSubscriptionState.ADDED
                loading || saving -> AccountSubscriptionState.LOADING
                canAdd -> AccountSubscriptionState.LOADING
                trackedSubscriptionUrl != null -> AccountSubscriptionState.DIFFERENT
                else -> AccountSubscriptionState.AVAILABLE
            }
            // Runs again whenever one of the keys changes, for example when loading turns false
            // after startup. saveAccountSubscription repeats its own guards, so an extra run is
            // harmless.
            LaunchedEffect(accountSubscription, loading, saving, canAdd) {
                if (canAdd && accountSubscription != null) saveAccountSubscription(accountSubscription)
            }
            DedVpnScreen(
                profiles, trackedSubscription, settings, account,
                accountState, addFailure,
                sharedUrl, openAccountFromTelegram, openNews,
                selectedId, favorites, recentProfiles, vpn,
                pings, checkingPings, serviceResults, pendingServiceChecks, runningServiceCheck,
                appChoices,
                update, updateStatus, appNotice, checkingUpdate, downloadingUpdate, showReleaseNotes,
                ::dismissReleaseNotes, loading, saving,
                message, editMessage, importedCount, ::askVpnPermission,
                ::choose,
                ::toggleFavorite,
                { DedVpnService.stop(this) },
                { DedVpnService.check(this) }, ::saveProfile,
                { saveSubscription(it, false) },
                { account.subscriptionUrl?.let { saveAccountSubscription(it, replace = true) } },
                ::removeProfile,
                { subscription?.let { saveSubscription(it.url, true) } },
                ::removeSubscription, ::copySubscription, { editMessage = null },
                { sharedUrl = null },
                { ping(it) },
                { serviceJob?.cancel() },
                ::checkServices, ::saveSettings, ::resetSettings, ::loadApps,
                { findUpdate() }, ::installUpdate, ::openUrl, ::openSupport,
                { shareUrl(it) }, { shareUrl(it, "Поделиться подпиской") }, { message = null }
            )
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("pendingProfile", pendingProfile)
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readIncomingIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // The theme is recomputed from seasonalTheme on each resume when automaticTheme is on. The
        // change stays in memory only, because settings is not saved here.
        if (settings.automaticTheme) settings = settings.copy(seasonalTheme())
        pingOnOpen()
        refreshIfDue()
    }

    internal fun refreshIfDue() {
        val current = subscription ?: return
        // A refresh is skipped while another library change is saving, so its result cannot
        // overwrite that change.
        if (saving) return
        // Detects a subscription that reports used bytes without an upload/download split and has
        // periodic refresh enabled. Such a subscription gets one refresh with priority even when
        // refreshDue() is false.
        val missingTrafficDetails = current.refreshHours > 0 && !requestedTrafficDetails &&
            current.traffic?.usedBytes != null && current.traffic.uploadBytes == null &&
            current.traffic.downloadBytes == null
        if (!missingTrafficDetails && !current.refreshDue()) return
        if (missingTrafficDetails) requestedTrafficDetails = true
        lifecycleScope.launch {
            try {
                val refreshed = refreshSavedSubscription(
                    this@MainActivity,
                    current.url,
                    force = missingTrafficDetails
                )
                    ?: return@launch
                // The result is applied only if nothing is saving and the tracked subscription is
                // still the same URL. This way a refresh that finishes late cannot bring back a
                // subscription that was replaced or removed in the meantime.
                if (!saving && subscription?.url == current.url) setLibrary(refreshed.library)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Ошибки автоматического обновления не показываются.
            }
        }
    }

    private fun readIncomingIntent(intent: Intent) {
        if (intent.action == OPEN_NEWS) {
            openNews += 1
        } else if (intent.action == Intent.ACTION_VIEW) intent.data?.let(::receiveTelegramReturn)
        else if (intent.action == Intent.ACTION_SEND && intent.type == "text/plain")
            // Shared text is cut to 2048 characters before httpsUrl checks it. A share that is not
            // an https link leaves sharedUrl null.
            sharedUrl = httpsUrl(intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.take(2048))
    }

    private fun receiveTelegramReturn(uri: Uri) {
        // A return link is accepted only if it uses https, has exactly the expected host and path,
        // and has no port or port 443. Anything else is ignored without a message.
        val trustedUri = uri.scheme == "https" && uri.host == "portal.example" &&
            uri.path == TELEGRAM_RETURN_PATH &&
            (uri.port == -1 || uri.port == 443)
        if (!trustedUri) return
        // The fragment must split on '.' into exactly two parts, each matching telegramValue. For
        // example "a.b.c" gives three parts and is rejected, and an empty fragment gives one part.
        val values = uri.fragment.orEmpty().split('.')
        if (values.size == 2 && values.all(telegramValue::matches)) {
            openAccountFromTelegram += 1
            account.completeTelegram(values[0], values[1])
        }
    }

    /**
     * With the VPN stopped, a tap only selects the profile. With the VPN ON or UNVERIFIED on
     * another profile, it selects that profile and reconnects through the permission flow. In any
     * other running phase, or for the profile already connected, the tap does nothing.
     */
    internal fun choose(id: String) {
        val current = DedVpnService.state.value
        if (!current.phase.running) { select(id); return }
        if (current.phase in listOf(VpnPhase.ON, VpnPhase.UNVERIFIED) && current.profileId != id) {
            select(id); askVpnPermission(id)
        }
    }

    internal fun select(id: String?) {
        selectedId = id
        // The selection is saved at once, so onCreate restores it on the next launch before the
        // library has loaded.
        preferences.edit { putString("selectedProfile", id) }
        message = null
    }

    internal fun toggleFavorite(id: String) {
        favorites = if (id in favorites) favorites - id else favorites + id
        preferences.edit { putStringSet("favoriteProfiles", favorites) }
    }

    internal fun dismissReleaseNotes() {
        preferences.edit { putInt("seenReleaseNotes", BuildConfig.VERSION_CODE) }
        showReleaseNotes = false
    }

    /**
     * preferId defaults to selectedId as it is when the call is made. If the preferred id is not
     * in the list, the first profile is selected. For example, with list [a, b] and preferId c, a
     * is selected, and an empty list selects null.
     */
    internal fun applyProfiles(list: List<ServerProfile>, preferId: String? = selectedId) {
        // The ids are captured before profiles is replaced, so new profiles can be told apart from
        // ones that were already there.
        val knownIds = profiles.map { it.id }.toSet()
        profiles = list
        val nextSelected = list.firstOrNull { it.id == preferId }?.id ?: list.firstOrNull()?.id
        if (nextSelected != selectedId) select(nextSelected)
        if (list.isEmpty()) return
        // New profiles trigger a ping even if a full ping ran recently. Because fromOpen is then
        // true, only profiles without a cached result are measured.
        if (list.any { it.id !in knownIds }) pingOnOpen(allowRecent = true)
    }

    internal fun setLibrary(library: ProfileLibrary) {
        subscription = library.subscription
        NewsNotifications.service(this, library.subscription)
        applyProfiles(library.profiles)
        val ids = library.profiles.map { it.id }.toSet()
        // Ping and service results for profiles that no longer exist are dropped, so the maps
        // never hold stale ids.
        pings = pings.filterKeys { it in ids }
        serviceResults = serviceResults.filterKeys { it in ids }
        // Refresh scheduling is renewed from the new library's subscription every time the library
        // changes.
        scheduleSubscriptionRefresh(this, library.subscription)
    }

    internal fun saveAccountSubscription(url: String, replace: Boolean = false) {
        // account.subscriptionUrl is checked against url because the LaunchedEffect may be acting
        // on a value the account has since replaced.
        if (loading || saving || account.subscriptionUrl != url) return
        val current = subscription
        // When a subscription is already tracked, the import continues only if it is an explicit
        // replace and the subscription is not already the same one by subscriptionIdentity.
        if (current != null && (!replace || subscriptionIdentity(current.url) == subscriptionIdentity(url))) return
        saving = true
        accountImportFailure = null
        lifecycleScope.launch {
            try {
                val downloaded = withContext(Dispatchers.IO) { downloadAccountSubscription(url) }
                // The account may have changed during the download. In that case the result is
                // thrown away and no failure is recorded.
                if (account.subscriptionUrl != url) return@launch
                val library = withContext(Dispatchers.IO) { loadAccountLibrary(this@MainActivity, current, downloaded) }
                // The removal marker is cleared only when the account URL actually became the
                // tracked subscription, so a later removal can be recorded again.
                if (library.subscription?.url == url) preferences.edit { remove(REMOVED_ACCOUNT_SUBSCRIPTION) }
                setLibrary(library)
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                // The failure is stored together with the URL, which turns canAdd false for that
                // URL and stops the LaunchedEffect from retrying it over and over. An
                // IllegalArgumentException message is shown as it is, and anything else gets a
                // generic text.
                accountImportFailure = url to ((e as? IllegalArgumentException)?.message
                    ?: "Не удалось загрузить серверы. Попробуйте ещё раз.")
            }
            finally { saving = false }
        }
    }

    /**
     * Hashes the identity string, not the raw URL, so two URLs with the same identity give the
     * same fingerprint. The 32 digest bytes become 64 lowercase hex characters, and "and 255"
     * turns a signed byte such as -1 into "ff" instead of a negative number.
     */
    internal fun subscriptionFingerprint(url: String) =
        MessageDigest.getInstance("SHA-256")
            .digest(subscriptionIdentity(url).encodeToByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 255) }

    /**
     * preserveServer is true when an existing subscription is refreshed, which keeps the current
     * selection. For a new link, the newly added profile is selected instead.
     */
    internal fun saveSubscription(link: String, preserveServer: Boolean) {
        if (saving || loading) return; saving = true; editMessage = null
        message = null
        lifecycleScope.launch {
            val added = importedCount
            saveSubscriptionInBackground(preserveServer, link)
            // A manual add clears the shared link and the marker left by an earlier removal.
            if (importedCount > added) {
                if (!preserveServer) profiles.firstOrNull()?.let { val shown = message; select(it.id); message = shown }
                sharedUrl = null
                preferences.edit { remove(REMOVED_ACCOUNT_SUBSCRIPTION) }
            }
        }
    }

    internal fun removeSubscription() {
        // Removing is refused while the VPN runs, so the connected profile cannot disappear from
        // under the service.
        if (saving || loading || DedVpnService.state.value.phase.running) return; saving = true
        // Prefers the account URL when choosing what to mark as removed. Its fingerprint is what
        // the automatic-add check in setContent compares against.
        val removedAccountSubscription = account.subscriptionUrl ?: subscription?.url
        lifecycleScope.launch { removeSubscriptionAndReport(removedAccountSubscription) }
    }

    internal fun ping(profileId: String? = null, fromOpen: Boolean = false) {
        // Pings and service probes exclude each other, and a second ping is refused while one is
        // running.
        if (checkingPings || pendingServiceChecks.isNotEmpty()) return
        // With fromOpen, profiles that already have a cached ping are skipped. A non-null
        // profileId limits the run to that single profile.
        val current = profiles.filter {
            (profileId == null || it.id == profileId) && !(fromOpen && it.id in pings)
        }
        if (current.isEmpty()) return
        // Пока VPN работает без канала для пинга, проверка не запускается.
        if (DedVpnService.pingUplink == null && DedVpnService.state.value.phase.running) return
        checkingPings = true
        val target = settings.target
        val previousPings = pings
        // The selected profiles are shown as Running at once. The snapshot taken before this is
        // what the final results are merged into.
        pings = pings + current.associate { it.id to PingResult.Running }
        pingJob = lifecycleScope.launch {
            try {
                // runPings merges each batch, stamps a full run and clears checkingPings itself.
                runPings(current, target, profileId, fromOpen, previousPings)
            } finally {
                pingJob = null
            }
        }
    }

    internal fun pingOnOpen(allowRecent: Boolean = false) {
        // Pings on open run only after loading, with at least one profile, while the activity is
        // at least STARTED.
        if (loading || profiles.isEmpty() || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        val now = SystemClock.elapsedRealtime()
        // A full ping counts as recent for 30 * 60_000 = 1,800,000 ms. For example, with the last
        // ping at 10,000,000 and now at 11,000,000, the gap is 1,000,000, so it is recent. A
        // recent ping is followed only by a fill-in run with allowRecent, and otherwise no ping
        // runs.
        val recent = lastAutomaticPingAt?.let { previous -> now - previous < PING_REFRESH_INTERVAL } == true
        if (!recent || allowRecent) ping(fromOpen = recent)
    }

    internal fun checkServices(profileId: String? = null) {
        if (checkingPings || pendingServiceChecks.isNotEmpty()) return
        val targets = profiles.filter { profileId == null || it.id == profileId }
        if (targets.isEmpty()) return
        pendingServiceChecks = targets.map { it.id }.toSet()
        serviceJob = lifecycleScope.launch {
            try {
                // Results are added one profile at a time, replacing earlier entries for that
                // profile and keeping the others.
                checkServices(targets)
            } finally {
                // Clearing pendingServiceChecks in finally means cancelling from the screen
                // through serviceJob also frees the ping and probe guards.
                pendingServiceChecks = emptySet()
                serviceJob = null
            }
        }
    }

    internal fun saveSettings(next: Settings) {
        val targetChanged = next.target != settings.target
        val oldPingJob = pingJob
        // A new ping target makes every cached result invalid, so the running ping is cancelled
        // and the cache is cleared. The timestamp is reset so the next pingOnOpen does a full run.
        if (targetChanged) {
            oldPingJob?.cancel()
            pings = emptyMap()
            lastAutomaticPingAt = null
        }
        val routeChanged = next.routing != settings.routing
        next.save(this); settings = next
        val current = DedVpnService.state.value
        // A routing change while connected restarts the service on the same profile, so the new
        // routing takes effect.
        if (routeChanged && current.phase.running) current.profileId?.let { DedVpnService.start(this, it) }
        if (targetChanged) lifecycleScope.launch {
            // Waits for the cancelled ping to finish so its finally clears checkingPings before a
            // new ping starts. The ping is skipped if settings were changed again during the wait.
            oldPingJob?.join()
            if (settings == next) pingOnOpen()
        }
    }
    /**
     * After the settings are reset, the selection moves to the first profile, or to null when
     * there are no profiles.
     */
    internal fun resetSettings() { saveSettings(Settings()); select(profiles.firstOrNull()?.id); message = "Восстановлены настройки по умолчанию." }

    internal fun loadApps() {
        // appChoices goes back to null first, so the screen shows a loading state until the IO
        // call returns the list.
        appChoices = null
        lifecycleScope.launch { appChoices = withContext(Dispatchers.IO) { loadInstalledApps() } }
    }

    @Suppress("LongMethod")
    private fun findUpdate(reportEmpty: Boolean = true) {
        if (checkingUpdate || downloadingUpdate) return
        if (BuildConfig.UPDATE_MANIFEST_URL.isBlank()) {
            if (reportEmpty) updateStatus = "Обновления для этой версии недоступны."
            return
        }
        checkingUpdate = true
        updateStatus = null
        lifecycleScope.launch {
            try {
                val feed = withContext(Dispatchers.IO) { findUpdateFeed() }
                // When the feed reports a different update, the downloaded APK is dropped, so an
                // old file is never handed to the installer.
                if (update != feed.update) preparedUpdate = null
                update = feed.update
                appNotice = feed.notice
                NewsNotifications.app(this@MainActivity, feed)
                // With reportEmpty false, as on startup, neither "up to date" nor failure is
                // reported.
                if (reportEmpty && update == null) updateStatus = "Установлена актуальная версия."
            } catch (e: CancellationException) { throw e }
            catch (_: Exception) {
                if (reportEmpty) updateStatus = "Не удалось проверить обновление."
            } finally { checkingUpdate = false }
        }
    }

    internal fun installUpdate() {
        val current = update ?: return
        if (downloadingUpdate || checkingUpdate) return
        // A file downloaded earlier for the same update is reused if it still exists on disk.
        preparedUpdate?.takeIf { it.isFile }?.let {
            requestInstall(it)
            return
        }
        downloadingUpdate = true; updateStatus = null
        lifecycleScope.launch {
            try {
                val file = withContext(Dispatchers.IO) { downloadUpdateApk(current) }
                preparedUpdate = file
                requestInstall(file)
            } catch (e: CancellationException) { throw e } catch (_: Exception) {
                updateStatus = "Скачать или проверить обновление не удалось. Попробуйте ещё раз."
            } finally { downloadingUpdate = false }
        }
    }

    private fun requestInstall(file: File) {
        if (packageManager.canRequestPackageInstalls()) { openInstaller(file); return }
        updateStatus = "Разрешите установку обновлений из DED VPN в Android."
        try {
            // Opens the system page where this package can be allowed to install apps. The
            // installPermission callback picks up the result.
            installPermission.launch(Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                .setData(Uri.parse("package:$packageName")))
        } catch (_: ActivityNotFoundException) {
            updateStatus = "Не удалось открыть разрешение на установку."
        }
    }

    private fun openInstaller(file: File) {
        // The authority "$packageName.updates" must match a FileProvider declared for this
        // package. Otherwise getUriForFile throws instead of returning a URI.
        val uri = FileProvider.getUriForFile(this, "$packageName.updates", file)
        try {
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Putting the URI into clipData as well lets the read grant from
            // FLAG_GRANT_READ_URI_PERMISSION reach the installer.
            intent.clipData = ClipData.newRawUri("DED VPN", uri)
            startActivity(intent)
            updateStatus = null
        } catch (_: ActivityNotFoundException) {
            updateStatus = "Установщик Android недоступен."
        }
    }

    internal fun openUrl(value: String) {
        // Values that httpsUrl rejects are ignored without a message.
        val url = httpsUrl(value) ?: return
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: ActivityNotFoundException) {
            message = "На устройстве нет приложения для открытия ссылки."
        }
    }

    internal fun openTelegramLogin(value: String) {
        val url = httpsUrl(value) ?: return
        try {
            // The redirect host and path here are the same ones receiveTelegramReturn accepts. If
            // no browser supports Auth Tab, the link opens as a plain page, and the return then
            // arrives as a VIEW intent.
            AuthTabIntent.Builder().build().launch(
                telegramLogin, Uri.parse(url), "portal.example", TELEGRAM_RETURN_PATH)
        } catch (_: ActivityNotFoundException) { openUrl(url) }
    }

    internal fun openSupport() {
        try {
            // The app link is tried first. If no app handles it, the same chat is opened as an
            // https page.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=helpdesk_example_bot")))
        } catch (_: ActivityNotFoundException) { openUrl("https://t.me/helpdesk_example_bot") }
    }

    internal fun copySubscription(value: String) {
        val url = httpsUrl(value) ?: return
        val clip = ClipData.newPlainText("Подписка DED VPN", url)
        // On Android 13 and later, the clip is marked sensitive so the system hides its content in
        // the clipboard preview. Those versions also show their own copy confirmation, so the
        // Toast is shown only on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            clip.description.extras = PersistableBundle().apply {
                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
        getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            Toast.makeText(this, "Ссылка скопирована", Toast.LENGTH_SHORT).show()
    }

    private fun shareUrl(value: String, title: String = "Поделиться приглашением") {
        val url = httpsUrl(value) ?: return
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
        startActivity(Intent.createChooser(intent, title))
    }

    internal fun saveProfile(name: String, configuration: String) {
        if (saving || loading) return; saving = true; editMessage = null
        lifecycleScope.launch {
            try {
                val profile = withContext(Dispatchers.IO) { importProfileText(name, configuration) }
                val list = withContext(Dispatchers.IO) { addProfileToLibrary(this@MainActivity, profile) }
                // The new profile becomes the selection. importProfile's IllegalArgumentException
                // messages are shown in the edit form as they are.
                applyProfiles(list, preferId = profile.id)
                importedCount += 1
            } catch (e: CancellationException) { throw e } catch (e: IllegalArgumentException) {
                editMessage = e.message ?: "Проверьте параметры профиля."
            } catch (_: Exception) { editMessage = "Не удалось добавить профиль. Проверьте конфигурацию." }
            finally { saving = false }
        }
    }

    internal fun removeProfile(id: String) {
        // As with subscriptions, a profile cannot be removed while the VPN is running.
        if (saving || loading || DedVpnService.state.value.phase.running) return; saving = true
        lifecycleScope.launch {
            try { applyProfiles(withContext(Dispatchers.IO) { removeProfileFromStore(id) }) }
            catch (e: CancellationException) { throw e } catch (_: Exception) { message = "Не удалось удалить профиль." }
            finally { saving = false }
        }
    }

    internal fun askVpnPermission(id: String) {
        message = null; pendingProfile = id
        // VpnService.prepare returns null when consent has already been given, so the system
        // dialog is skipped and the notification step runs directly.
        VpnService.prepare(this)?.let { vpnPermission.launch(it) } ?: requestNotification()
    }

    private fun requestNotification() {
        // On Android 13 and later, the notification permission is requested at most once per
        // install, as recorded by askedNotifications. In every other case the connection starts
        // right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
            !preferences.getBoolean("askedNotifications", false)) {
            preferences.edit { putBoolean("askedNotifications", true) }
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else startPendingProfile()
    }

    private fun startPendingProfile() {
        // pendingProfile is cleared before the start, so a second callback cannot start the same
        // profile twice.
        val id = pendingProfile ?: return; pendingProfile = null
        try { DedVpnService.start(this, id) } catch (_: Exception) {
            message = "Не удалось запустить VPN. Откройте приложение и повторите."
        }
    }
}
