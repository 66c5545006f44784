/*
 * The app's single screen. It applies the chosen theme, keeps the open page and dialog in saveable
 * state and hands every value and callback from MainActivity to the page that uses it. The home
 * page, the settings pages and the add/remove dialogs are drawn here; the other pages live in
 * their own files.
 */
package store.stranici.dedvpn.ui

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import store.stranici.dedvpn.InstalledApp
import store.stranici.dedvpn.PingTarget
import store.stranici.dedvpn.RoutingMode
import store.stranici.dedvpn.Settings
import store.stranici.dedvpn.account.Account
import store.stranici.dedvpn.getDefaultDirectApps
import store.stranici.dedvpn.network.Update
import store.stranici.dedvpn.profile.ServerProfile
import store.stranici.dedvpn.profile.Subscription
import store.stranici.dedvpn.seasonalTheme
import store.stranici.dedvpn.vpn.ServiceResult
import store.stranici.dedvpn.vpn.VpnState
import store.stranici.dedvpn.vpn.WebService

@Composable
fun DedVpnScreen(
    profiles: List<ServerProfile>, subscription: Subscription?, settings: Settings, account: Account,
    accountState: AccountSubscriptionState, accountError: String?, sharedUrl: String?,
    openAccountFromTelegram: Int, openNews: Int, selectedId: String?, favorites: Set<String>,
    recent: List<String>, vpn: VpnState, pings: Map<String, PingResult>, checkingPings: Boolean,
    serviceResults: Map<String, Map<WebService, ServiceResult>>, pendingServiceChecks: Set<String>,
    runningServiceCheck: String?, appChoices: List<InstalledApp>?, update: Update?,
    updateStatus: String?, appNotice: String?, checkingUpdate: Boolean, downloadingUpdate: Boolean,
    showReleaseNotes: Boolean, onDismissReleaseNotes: () -> Unit, loading: Boolean, saving: Boolean,
    message: String?, editMessage: String?, importedCount: Int, onConnect: (String) -> Unit,
    onChoose: (String) -> Unit, onToggleFavorite: (String) -> Unit, onDisconnect: () -> Unit,
    onCheckConnection: () -> Unit, onSaveProfile: (String, String) -> Unit,
    onAddSubscription: (String) -> Unit, onUseAccountSubscription: () -> Unit,
    onRemoveProfile: (String) -> Unit, onRefreshSubscription: () -> Unit,
    onRemoveSubscription: () -> Unit, onCopySubscription: (String) -> Unit,
    onClearEditMessage: () -> Unit, onSharedUrlHandled: () -> Unit, onPing: (String?) -> Unit,
    onCancelServiceCheck: () -> Unit, onCheckServices: (String?) -> Unit,
    onSaveSettings: (Settings) -> Unit, onResetSettings: () -> Unit, onLoadApps: () -> Unit,
    onCheckUpdate: () -> Unit, onInstallUpdate: () -> Unit, onOpenUrl: (String) -> Unit,
    onOpenSupport: () -> Unit, onShareInvite: (String) -> Unit, onShareSubscription: (String) -> Unit,
    onDismissMessage: () -> Unit,
) {
    val systemDark = isSystemInDarkTheme()
    MaterialTheme(colorScheme = themeStyle(settings.theme, systemDark).colors) {
        var page by rememberSaveable { mutableStateOf(Page.HOME) }
        var dialog by rememberSaveable { mutableStateOf<Dialog?>(null) }
        val home = { page = Page.HOME }
        BackHandler(page != Page.HOME, home)
        // The counters only grow, so each new value is a new request to open the page.
        LaunchedEffect(openAccountFromTelegram) { if (openAccountFromTelegram > 0) page = Page.ACCOUNT }
        LaunchedEffect(openNews) { if (openNews > 0) page = Page.NEWS }
        LaunchedEffect(sharedUrl) { if (sharedUrl != null) dialog = Dialog.SUBSCRIPTION }
        LaunchedEffect(importedCount) {
            if (importedCount > 0 && (dialog == Dialog.SUBSCRIPTION || dialog == Dialog.SERVER)) dialog = null
        }
        val closeDialog = {
            if (dialog == Dialog.SUBSCRIPTION && sharedUrl != null) onSharedUrlHandled()
            if (editMessage != null) onClearEditMessage()
            dialog = null
        }
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
                when (page) {
                    Page.HOME -> HomePage(profiles, subscription, selectedId, vpn, pings, { page = it },
                        onConnect, onDisconnect, onCheckConnection)
                    Page.SERVERS -> ServersScreen(
                        profiles, selectedId, vpn.profileId.takeIf { vpn.phase.running }, favorites, recent,
                        pings, serviceResults, selecting = saving || loading, probing = checkingPings,
                        canPing = !checkingPings && pendingServiceChecks.isEmpty(), canEdit = !saving && !loading,
                        onBack = home, onSelect = onChoose, onFavorite = onToggleFavorite, onPing = onPing,
                        onAddSubscription = { dialog = Dialog.SUBSCRIPTION },
                        onAddServer = { dialog = Dialog.SERVER },
                        onRefresh = if (subscription != null) onRefreshSubscription else null,
                    )
                    Page.SETTINGS -> SettingsPage(
                        settings, subscription, update, updateStatus, checkingUpdate, downloadingUpdate,
                        home, { page = it }, { dialog = it }, onSaveSettings, onLoadApps, onOpenSupport,
                        onOpenUrl, onCheckUpdate, onInstallUpdate,
                    )
                    Page.APPS -> AppsPage(settings, appChoices, home, onSaveSettings)
                    Page.THEMES -> {
                        ScreenTitle("Тема", home)
                        LazyColumn(contentPadding = DedDesign.pagePadding, verticalArrangement = Arrangement.spacedBy(DedDesign.gap)) {
                            item {
                                ChoiceRow("Автоматически по сезону", settings.automaticTheme) {
                                    onSaveSettings(settings.copy(theme = seasonalTheme(), automaticTheme = true))
                                }
                                ThemeChooser(settings.theme, systemDark, settings.automaticTheme) {
                                    onSaveSettings(settings.copy(theme = it, automaticTheme = false))
                                }
                            }
                        }
                    }
                    Page.MANUAL_SERVERS -> {
                        ScreenTitle("Ручные серверы", home)
                        val manual = profiles.filter { !it.fromSubscription }
                        LazyColumn(contentPadding = DedDesign.pagePadding, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            item {
                                TextButton({ dialog = Dialog.SERVER }, enabled = !saving,
                                    content = DedVpnScreenSingletons.addOneServerButtonLabel)
                            }
                            if (manual.isEmpty()) item { Text("Ручных серверов нет.") }
                            items(manual, key = { it.id }) { profile ->
                                DedPanel(contentPadding = PaddingValues(12.dp)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Column(Modifier.weight(1f)) {
                                            Text(profile.displayName)
                                            Text("${profile.address} · ${profile.transport}",
                                                style = MaterialTheme.typography.bodySmall,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                                        }
                                        TextButton({ onRemoveProfile(profile.id) }, enabled = !vpn.phase.running && !saving,
                                            content = DedVpnScreenSingletons.deleteButtonLabel)
                                    }
                                }
                            }
                        }
                    }
                    Page.ACCOUNT -> {
                        LaunchedEffect(Unit) { account.open() }
                        AccountScreen(
                            account, accountState, accountError, home, onOpenUrl, onShare = onShareInvite,
                            onUseSubscription = onUseAccountSubscription, onCopySubscription = onCopySubscription,
                            onShareSubscription = onShareSubscription, onOpenServers = { page = Page.SERVERS },
                            onEnterSubscription = { dialog = Dialog.SUBSCRIPTION },
                        )
                    }
                    Page.SERVICES -> ServicesScreen(
                        profiles, serviceResults, pendingServiceChecks, runningServiceCheck,
                        blocked = checkingPings, onBack = home, onCheck = onCheckServices, onCancel = onCancelServiceCheck,
                    )
                    Page.NEWS -> NewsScreen(
                        subscription, appNotice, update, updateStatus, checkingUpdate, downloadingUpdate,
                        home, onOpenUrl, onCheckUpdate, onInstallUpdate,
                    )
                }
            }
        }

        when (dialog) {
            Dialog.SUBSCRIPTION -> SubscriptionDialog(sharedUrl.orEmpty(), saving, editMessage, onAddSubscription, closeDialog)
            Dialog.SERVER -> ServerDialog(saving, editMessage, onSaveProfile, closeDialog)
            Dialog.REMOVE_SUBSCRIPTION -> AlertDialog(
                onDismissRequest = closeDialog,
                text = { Text("Удалить подписку и её серверы с этого устройства?") },
                confirmButton = {
                    TextButton({ closeDialog(); onRemoveSubscription() }, content = DedVpnScreenSingletons.deleteErrorButtonLabel)
                },
                dismissButton = { TextButton(closeDialog, content = DedVpnScreenSingletons.cancelDeleteButtonLabel) },
            )
            Dialog.RESET_SETTINGS -> AlertDialog(
                onDismissRequest = closeDialog,
                title = DedVpnScreenSingletons.resetSettingsQuestion,
                text = DedVpnScreenSingletons.resetSettingsDetails,
                confirmButton = {
                    TextButton({ closeDialog(); onResetSettings() }, content = DedVpnScreenSingletons.resetButtonLabel)
                },
                dismissButton = { TextButton(closeDialog, content = DedVpnScreenSingletons.cancelButtonLabel) },
            )
            null -> Unit
        }
        if (showReleaseNotes) AlertDialog(
            onDismissRequest = onDismissReleaseNotes,
            title = DedVpnScreenSingletons.whatsNewTitle,
            text = DedVpnScreenSingletons.releaseNotesContent,
            confirmButton = { TextButton(onDismissReleaseNotes) { Text("OK") } },
        )
        if (message != null) AlertDialog(
            onDismissRequest = onDismissMessage,
            text = { Text(message) },
            confirmButton = { TextButton(onDismissMessage) { Text("OK") } },
        )
    }
}

@Composable
private fun HomePage(
    profiles: List<ServerProfile>, subscription: Subscription?, selectedId: String?, vpn: VpnState,
    pings: Map<String, PingResult>, open: (Page) -> Unit, onConnect: (String) -> Unit,
    onDisconnect: () -> Unit, onCheckConnection: () -> Unit,
) {
    val selected = profiles.firstOrNull { it.id == selectedId }
    val colors = MaterialTheme.colorScheme
    LazyColumn(contentPadding = DedDesign.pagePadding, verticalArrangement = Arrangement.spacedBy(DedDesign.gap)) {
        item {
            DedPanel {
                Text(vpn.phase.title, style = MaterialTheme.typography.headlineSmall)
                vpn.detail?.let { Text(it, color = colors.onSurfaceVariant) }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    vpn.startedAt?.takeIf { vpn.phase.running }?.let { ConnectionTimer(it) }
                    vpn.delayMs?.let { DataLabel("$it мс", color = colors.primary) }
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(selected?.displayName ?: "Сервер не выбран", Modifier.weight(1f))
                    pingText(selected?.let { pings[it.id] })?.let { DataLabel(it, color = colors.primary) }
                }
                if (vpn.phase.running) DedAction("Отключить", onDisconnect, Modifier.fillMaxWidth())
                else DedAction("Подключить", { selected?.let { onConnect(it.id) } }, Modifier.fillMaxWidth(),
                    enabled = selected != null)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (vpn.phase.running) TextButton(onCheckConnection, content = DedVpnScreenSingletons.checkConnectionButtonLabel)
                    TextButton({ open(Page.SERVICES) }, content = DedVpnScreenSingletons.servicesButtonLabel)
                }
            }
        }
        if (subscription != null) item {
            SettingsGroup(subscription.title.ifBlank { "Подписка" }) {
                subscription.traffic?.let { traffic ->
                    val limit = traffic.limitBytes?.takeIf { it > 0 }?.let { " из ${gigabytes(it)}" }.orEmpty()
                    Text("Трафик: ${traffic.usedBytes?.let(::gigabytes) ?: "—"}$limit")
                }
                if (subscription.expiresAt > 0) Text("Действует до " +
                    DateFormat.getDateInstance(DateFormat.LONG, Locale.forLanguageTag("ru"))
                        .format(Date(subscription.expiresAt * 1000)))
                TextButton({ open(Page.ACCOUNT) }, content = DedVpnScreenSingletons.extendButtonLabel)
            }
        }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(Page.SERVERS to "Серверы", Page.SETTINGS to "Настройки", Page.ACCOUNT to "Аккаунт",
                    Page.NEWS to "Новости").forEach { (target, title) ->
                    OutlinedButton({ open(target) }, shape = DedDesign.action) { Text(title) }
                }
            }
        }
    }
}

private fun gigabytes(bytes: Long) = String.format(Locale.forLanguageTag("ru"), "%.2f ГБ", bytes / 1_073_741_824.0)

@Composable
private fun ConnectionTimer(startedAt: Long) {
    var now by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    LaunchedEffect(startedAt) {
        while (true) {
            now = SystemClock.elapsedRealtime()
            delay(1_000)
        }
    }
    val seconds = ((now - startedAt) / 1_000).coerceAtLeast(0)
    DataLabel(
        if (seconds >= 3_600) "%d:%02d:%02d".format(seconds / 3_600, seconds / 60 % 60, seconds % 60)
        else "%02d:%02d".format(seconds / 60, seconds % 60),
        color = MaterialTheme.colorScheme.primary,
    )
}

@Composable
private fun ChoiceRow(title: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).selectable(selected, onClick = onClick, role = Role.RadioButton),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected, onClick = null)
        Text(title)
    }
}

@Composable
private fun SettingsPage(
    settings: Settings, subscription: Subscription?, update: Update?, updateStatus: String?,
    checkingUpdate: Boolean, downloadingUpdate: Boolean, onBack: () -> Unit, open: (Page) -> Unit,
    openDialog: (Dialog) -> Unit, onSaveSettings: (Settings) -> Unit, onLoadApps: () -> Unit,
    onOpenSupport: () -> Unit, onOpenUrl: (String) -> Unit, onCheckUpdate: () -> Unit,
    onInstallUpdate: () -> Unit,
) {
    ScreenTitle("Настройки", onBack)
    LazyColumn(contentPadding = DedDesign.pagePadding, verticalArrangement = Arrangement.spacedBy(DedDesign.gap)) {
        item {
            SettingsGroup("Тема") {
                TextButton({ open(Page.THEMES) }) { Text(settings.theme.title) }
            }
        }
        item {
            SettingsGroup("Проверка пинга") {
                PingTarget.entries.forEach { target ->
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 44.dp)
                            .selectable(settings.target == target, onClick = { onSaveSettings(settings.copy(target = target)) }),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(target.title, Modifier.weight(1f))
                        if (settings.target == target) SettingsScreenSingletons.checkmarkText()
                    }
                }
            }
        }
        item {
            SettingsGroup("Приложения") {
                TextButton({ onLoadApps(); open(Page.APPS) }) { Text(settings.routing.mode.title) }
            }
        }
        item {
            SettingsGroup("Серверы") {
                TextButton({ open(Page.MANUAL_SERVERS) }, content = SettingsScreenSingletons.manualServersButtonText)
                TextButton({ openDialog(Dialog.SERVER) }, content = SettingsScreenSingletons.addServerButtonText)
                if (subscription != null) TextButton({ openDialog(Dialog.REMOVE_SUBSCRIPTION) },
                    content = SettingsScreenSingletons.deleteSubscriptionButtonText)
                TextButton({ openDialog(Dialog.RESET_SETTINGS) }, content = SettingsScreenSingletons.resetSettingsButtonText)
            }
        }
        item {
            SettingsGroup("Поддержка") {
                TextButton(onOpenSupport, content = SettingsScreenSingletons.writeSupportButtonText)
                subscription?.supportUrl?.let { url -> TextButton({ onOpenUrl(url) }) { Text("Поддержка подписки") } }
            }
        }
        item {
            SettingsGroup("Обновления приложения") {
                AppUpdateContent(update, updateStatus, checkingUpdate, downloadingUpdate, onCheckUpdate, onInstallUpdate)
            }
        }
    }
}

@Composable
private fun AppsPage(
    settings: Settings, appChoices: List<InstalledApp>?, onBack: () -> Unit, onSaveSettings: (Settings) -> Unit,
) {
    val draft = remember { mutableStateOf(settings.routing) }
    ScreenTitle("Приложения", onBack)
    LazyColumn(contentPadding = DedDesign.pagePadding, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item {
            SettingsGroup("Через VPN") {
                RoutingMode.entries.forEach { mode ->
                    ChoiceRow(mode.title, draft.value.mode == mode) { draft.value = draft.value.copy(mode = mode) }
                }
                if (draft.value.mode == RoutingMode.EXCEPT) TextButton({
                    draft.value = draft.value.copy(excluded = draft.value.excluded + getDefaultDirectApps())
                }, content = SettingsScreenSingletons.addRussianAppsButtonText)
                DedAction("Сохранить", { onSaveSettings(settings.copy(routing = draft.value)) }, Modifier.fillMaxWidth(),
                    enabled = draft.value != settings.routing)
            }
        }
        if (draft.value.mode != RoutingMode.ALL) when {
            appChoices == null -> item(content = SettingsScreenSingletons.loadingIndicatorItem)
            appChoices.isEmpty() -> item(content = SettingsScreenSingletons.appsNotFoundItem)
            else -> items(appChoices.size, key = { appChoices[it].packageName }) { RoutingItemContent(appChoices, draft, it) }
        }
    }
}

@Composable
private fun SubscriptionDialog(
    initial: String, saving: Boolean, editMessage: String?, onAdd: (String) -> Unit, onDismiss: () -> Unit,
) {
    var link by rememberSaveable { mutableStateOf(initial) }
    // A link shared while the dialog is open replaces the typed text.
    LaunchedEffect(initial) { if (initial.isNotEmpty()) link = initial }
    val clipboard = LocalClipboardManager.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Добавить подписку") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    link, { link = it }, Modifier.fillMaxWidth(), enabled = !saving,
                    placeholder = DedVpnScreenSingletons.linkPlaceholderText, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri), shape = DedDesign.input,
                )
                TextButton({ clipboard.getText()?.text?.let { link = it.trim() } }, enabled = !saving,
                    content = DedVpnScreenSingletons.pasteLinkButtonLabel)
                editMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton({ onAdd(link.trim()) }, enabled = !saving && link.isNotBlank()) { Text("Добавить") }
        },
        dismissButton = { TextButton(onDismiss, content = DedVpnScreenSingletons.cancelDialogButtonLabel) },
    )
}

@Composable
private fun ServerDialog(
    saving: Boolean, editMessage: String?, onSave: (String, String) -> Unit, onDismiss: () -> Unit,
) {
    var name by rememberSaveable { mutableStateOf("") }
    var config by rememberSaveable { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Добавить сервер") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                DedInput(name, { name = it }, "Название", enabled = !saving)
                OutlinedTextField(
                    config, { config = it }, Modifier.fillMaxWidth(), enabled = !saving,
                    label = { Text("VLESS-ссылка или JSON") }, maxLines = 6, shape = DedDesign.input,
                )
                editMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton({ onSave(name.trim(), config.trim()) }, enabled = !saving && config.isNotBlank()) { Text("Добавить") }
        },
        dismissButton = { TextButton(onDismiss, content = DedVpnScreenSingletons.cancelDialogButtonLabel) },
    )
}
