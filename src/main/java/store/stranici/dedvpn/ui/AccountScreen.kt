/*
 * Renders the account page as one scrolling list that first walks the user through sign-in by
 * emailed code or Telegram, then shows their subscription, devices, invitations and purchase
 * controls. All data and actions come from the Account object or the callbacks passed in. Only UI
 * state is kept here: text fields, which dialog is open, and the plan awaiting confirmation. The
 * dialogs and the period sheet are composed after the list and appear when their state is set.
 * Buying runs in three steps: the period sheet picks a plan, a confirm dialog calls checkout, and
 * a pending payment then replaces the picker.
 */
package store.stranici.dedvpn.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import java.text.NumberFormat

import store.stranici.dedvpn.R
import store.stranici.dedvpn.account.Account
import store.stranici.dedvpn.account.Plan
import store.stranici.dedvpn.account.SubscriptionDevice

/**
 * Each control that starts a request is disabled while account.busy is true, so at most one action
 * is started from this screen at a time. The copy and share buttons and the dialog dismiss buttons
 * are the exceptions.
 */
@Composable
fun AccountScreen(
    account: Account,
    subscriptionState: AccountSubscriptionState,
    subscriptionError: String?,
    onBack: () -> Unit, onOpenUrl: (String) -> Unit, onShare: (String) -> Unit,
    onUseSubscription: () -> Unit, onCopySubscription: (String) -> Unit,
    onShareSubscription: (String) -> Unit, onOpenServers: () -> Unit,
    onEnterSubscription: () -> Unit) {
    var email by remember { mutableStateOf("") }
    // Keyed on account.codeFor, so the typed code is cleared whenever the target address changes,
    // including when codeFor goes back to null.
    var code by remember(account.codeFor) { mutableStateOf("") }
    var selectedPlan by remember { mutableStateOf<Plan?>(null) }
    var showPeriodSheet by remember { mutableStateOf(false) }
    var showSubscriptionDialog by remember { mutableStateOf(false) }
    var deviceToRemove by remember { mutableStateOf<SubscriptionDevice?>(null) }
    // Devices load once per subscription.
    var requestedDevices by remember(account.subscriptionUrl) { mutableStateOf(false) }
    // The effect reruns when busy flips, so a load skipped because another request was running is
    // retried once busy becomes false. After the flag is set, devices staying null triggers no
    // further automatic load.
    LaunchedEffect(account.subscriptionUrl, account.busy) {
        if (account.subscriptionUrl != null && account.devices == null &&
            !requestedDevices && !account.busy) {
            requestedDevices = true
            account.loadDevices()
        }
    }
    // Signed-in means only that displayName is non-null. Before that, codeFor decides whether the
    // email step or the code step is shown.
    val signedIn = account.displayName != null
    ScreenTitle("Аккаунт", onBack)
    LazyColumn(
        contentPadding = DedDesign.pagePadding,
        verticalArrangement = Arrangement.spacedBy(DedDesign.gap),
    ) {
        if (account.busy) item { DedLoadingBlock(Modifier.fillMaxWidth()) }
        if (account.status != null) item {
            DedPanel(contentPadding = PaddingValues(12.dp)) {
                // The elvis only gives Text a non-null string, because status is read again inside
                // the item.
                Text(account.status ?: "", style = MaterialTheme.typography.bodyMedium)
            }
        }
        if (!signedIn) item {
            DedPanel {
                Image(
                    painter = painterResource(R.drawable.ic_ded_vpn_emblem),
                    contentDescription = null,
                    modifier = Modifier.size(54.dp),
                )
                Text("Вход в DED VPN", style = MaterialTheme.typography.headlineSmall)
                val codeFor = account.codeFor
                if (codeFor == null) {
                    Text(
                        "Войдите, чтобы добавить подписку и управлять продлением.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Input is cut to 254 characters as it is typed, so longer pastes are
                    // truncated, not rejected.
                    DedInput(email, { email = it.take(254) }, "Почта", enabled = !account.busy,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Email, autoCorrectEnabled = false))
                    DedAction("Получить код", { account.sendCode(email) },
                        Modifier.fillMaxWidth(), enabled = email.isNotBlank() && !account.busy)
                    HorizontalDivider(Modifier.padding(vertical = 3.dp),
                        color = MaterialTheme.colorScheme.outlineVariant)
                    OutlinedButton(account::beginTelegramSignIn,
                        Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        enabled = !account.busy, shape = DedDesign.action) {
                        Text("Войти через Telegram")
                    }
                } else {
                    Text("Код отправлен на $codeFor.")
                    // Non-digits are dropped and the length is capped at six. For example, pasting
                    // "12 34-567" keeps 1234567 and then takes 123456, and the login button
                    // enables only at exactly six digits.
                    DedInput(code, { code = it.filter(Char::isDigit).take(6) },
                        "Код из письма", enabled = !account.busy,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                    DedAction("Войти", { account.verifyCode(code) },
                        Modifier.fillMaxWidth(), enabled = code.length == 6 && !account.busy)
                    TextButton(account::beginTelegramSignIn,
                        enabled = !account.busy) { Text("Войти через Telegram") }
                    // Resends to the address already held in codeFor, not to the email field,
                    // which may have been edited.
                    TextButton({ account.sendCode(codeFor) },
                        enabled = !account.busy) { Text("Отправить новый код") }
                    TextButton(account::changeEmail,
                        enabled = !account.busy) { Text("Изменить почту") }
                }
            }
        } else {
            item {
                SettingsGroup(account.displayName.orEmpty()) {
                    val subscriptionUrl = account.subscriptionUrl
                    if (subscriptionUrl != null) {
                        // The state is decided by the caller. NONE shows no action here, only the
                        // copy and share row below.
                        when (subscriptionState) {
                            AccountSubscriptionState.ADDED -> {
                                Text("Подписка добавлена")
                                DedAction("К серверам", onOpenServers, Modifier.fillMaxWidth())
                            }
                            AccountSubscriptionState.LOADING ->
                                Text("Загружаем серверы…")
                            AccountSubscriptionState.AVAILABLE -> {
                                if (subscriptionError != null) {
                                    Text(subscriptionError,
                                        color = MaterialTheme.colorScheme.error)
                                }
                                // After a failed load the same button calls onUseSubscription
                                // again, with the error shown above it.
                                DedAction(
                                    if (subscriptionError == null) "Добавить мою подписку"
                                    else "Повторить загрузку",
                                    onUseSubscription,
                                    Modifier.fillMaxWidth(), enabled = !account.busy)
                            }
                            AccountSubscriptionState.DIFFERENT ->
                                TextButton(
                                    { showSubscriptionDialog = true },
                                    enabled = !account.busy,
                                ) { Text("Заменить серверы аккаунтом") }
                            AccountSubscriptionState.NONE -> Unit
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                            TextButton({ onCopySubscription(subscriptionUrl) }) { Text("Скопировать ссылку") }
                            TextButton({ onShareSubscription(subscriptionUrl) }) { Text("Отправить ссылку") }
                        }
                    }
                    // Shown only once a check has completed and found no URL, so nothing appears
                    // while the check is pending. The wording depends on whether the account is a
                    // Telegram one.
                    if (account.subscriptionChecked && account.subscriptionUrl == null) {
                        Text(
                            if (account.telegramName != null)
                                "К этому аккаунту Telegram подписка не привязана."
                            else "К этой почте подписка не привязана.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        TextButton(onEnterSubscription) { Text("Вставить ссылку подписки") }
                    }
                    TextButton(
                        account::signOut,
                        enabled = !account.busy,
                    ) { Text("Выйти") }
                }
            }
            if (account.subscriptionUrl != null) {
                item {
                    SettingsGroup("Устройства") {
                        // A limit of zero or less counts as no limit and only the total is shown.
                        // For example, total 2 with limit 3 reads "2 of 3", while total 2 with
                        // limit 0 reads just "2".
                        account.devices?.let { devices ->
                            Text(if (devices.limit > 0)
                                "Подключено ${devices.total} из ${devices.limit}"
                            else "Подключено ${devices.total}")
                        }
                        TextButton(
                            account::removeThisDevice,
                            enabled = !account.busy,
                        ) { Text("Отключить приложение") }
                    }
                }
                // Each device is its own lazy item keyed by id, so ids must be unique within the
                // list. Before the devices load the list is empty and no rows appear.
                val devices = account.devices?.items.orEmpty()
                items(devices, key = { it.id }) { device ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(device.name, Modifier.weight(1f))
                        TextButton(
                            { deviceToRemove = device },
                            enabled = !account.busy,
                        ) { Text("Отключить") }
                    }
                }
            }
            val telegramName = account.telegramName
            // Telegram accounts get only a renewal button, and only when telegramUrl is set. Other
            // accounts get the referral block instead.
            if (telegramName != null) {
                val telegramUrl = account.telegramUrl
                if (telegramUrl != null) item {
                    SettingsGroup("Приглашения") {
                        Button({ onOpenUrl(telegramUrl) }) { Text("Продлить подписку") }
                    }
                }
            } else item {
                SettingsGroup("Приглашения") {
                    val referralLink = account.referralLink
                    if (referralLink != null) {
                        // The percent is formatted with the default locale's number format, so
                        // decimal separators follow the device settings.
                        account.referralPercent?.let { Text(
                            "${NumberFormat.getNumberInstance().format(it)}% с оплаты по вашей ссылке") }
                        Button({ onShare(referralLink) }) { Text("Пригласить друга") }
                    } else TextButton(
                        account::createReferralLink,
                        enabled = !account.busy,
                    ) { Text("Создать реферальную ссылку") }
                }
            }
            item {
                // The title switches between first purchase and renewal based solely on whether a
                // subscription URL exists.
                SettingsGroup(if (account.subscriptionUrl == null) "Покупка подписки"
                else "Продление") {
                    val payment = account.payment
                    // While a payment is pending it replaces the plan picker. The picker returns
                    // only after clearPayment.
                    if (payment != null) {
                        Text("${payment.plan.title} · ${payment.plan.price}")
                        Button(
                            account::openCheckout,
                            enabled = !account.busy,
                        ) { Text("Открыть окно оплаты") }
                        TextButton(account::checkPayment,
                            enabled = !account.busy) { Text("Проверить оплату") }
                        TextButton(account::clearPayment,
                            enabled = !account.busy) { Text("Выбрать другой тариф") }
                    } else Button(
                        {
                            // The sheet opens at once while loadPlans runs. The sheet shows a
                            // loading block while busy and a retry when no plans arrive.
                            showPeriodSheet = true
                            account.loadPlans()
                        },
                        enabled = !account.busy,
                    ) { Text("Выбрать период") }
                }
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(
                        account::loadLedger,
                        enabled = !account.busy,
                    ) { Text("История") }
                    // The browser profile link is offered only to accounts without a Telegram
                    // name.
                    if (account.telegramName == null) TextButton(
                        { onOpenUrl("https://shop.example/app.html#profile") },
                    ) { Text("В кабинет") }
                }
            }
            account.ledger?.let { ledger ->
                item {
                    SettingsGroup("История") {
                        if (ledger.isEmpty()) Text("Платежей пока нет.")
                        ledger.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
                    }
                }
            }
        }
    }

    // The overlays below sit outside the LazyColumn. Each shows only while its state is set, and
    // every dismiss path clears that state.
    deviceToRemove?.let { device ->
        AlertDialog(
            onDismissRequest = { deviceToRemove = null },
            containerColor = MaterialTheme.colorScheme.surfaceContainer,
            title = { Text("Отключить устройство?") },
            text = { Text(device.name) },
            confirmButton = {
                TextButton(
                    onClick = {
                        deviceToRemove = null
                        account.removeDevice(device)
                    },
                    enabled = !account.busy,
                ) { Text("Отключить") }
            },
            dismissButton = {
                TextButton(onClick = { deviceToRemove = null }) { Text("Отмена") }
            },
        )
    }
    // Also requires a subscription URL, so the dialog vanishes if the subscription disappears
    // while it is open.
    if (showSubscriptionDialog && account.subscriptionUrl != null) {
        AlertDialog(
            onDismissRequest = { showSubscriptionDialog = false },
            containerColor = MaterialTheme.colorScheme.surfaceContainer,
            title = { Text("Заменить текущие серверы?") },
            text = { Text("Аккаунтная подписка возьмёт место самостоятельно добавленной.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showSubscriptionDialog = false
                        onUseSubscription()
                    },
                ) { Text("Заменить") }
            },
            dismissButton = {
                TextButton(
                    onClick = { showSubscriptionDialog = false },
                ) { Text("Отмена") }
            },
        )
    }

    // Also gated on sign-in and on no pending payment, so the sheet hides if either changes while
    // showPeriodSheet is still true.
    if (showPeriodSheet && signedIn && account.payment == null) {
        PeriodSheet(
            account = account,
            onDismiss = { showPeriodSheet = false },
            onSelect = { plan ->
                showPeriodSheet = false
                selectedPlan = plan
            },
        )
    }
    selectedPlan?.let { plan ->
        AlertDialog(onDismissRequest = { selectedPlan = null },
            containerColor = MaterialTheme.colorScheme.surfaceContainer,
            title = { Text("Создать платёж?") },
            text = { Text("${plan.title} · ${plan.price}. Страница оплаты откроется в браузере.") },
            confirmButton = { DedAction("Создать платёж", {
                // Cleared first so the dialog closes before checkout starts its request.
                selectedPlan = null
                account.checkout(plan)
            }, enabled = !account.busy) },
            dismissButton = { TextButton(onClick = { selectedPlan = null }) { Text("Назад") } })
    }
}

/**
 * Builds a bottom sheet that splits account.plans into a primary group that is always shown and
 * the remaining plans, sorted by days, behind a toggle. It also shows a loading block while busy
 * and a retry prompt when the list is empty and idle. A tap on any row goes to onSelect.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable private fun PeriodSheet(
    account: Account,
    onDismiss: () -> Unit,
    onSelect: (Plan) -> Unit,
) {
    // Remembered inside the sheet, so the extra periods start collapsed each time the sheet is
    // opened again.
    var showOtherPeriods by remember { mutableStateOf(false) }
    // Featured plans first, else the 7 and 30 day ones, else the first two;
    // the rest stay behind "Другой срок".
    val primaryPlans = account.plans.filter(Plan::featured).ifEmpty {
        // For example, with no featured plans and days 7, 30, 90 and 365, the primary group is 7
        // and 30. If no plan has 7 or 30 days, the first two plans in list order are used.
        account.plans.filter { it.days in setOf(7, 30) }
            .ifEmpty { account.plans.take(2) }
    }
    // Removal works by equality. From [365, 7, 90, 30] with primary 7 and 30, the rest is [365,
    // 90], sorted to [90, 365]. It is recomputed only when the plans or the primary group change.
    val otherPlans = remember(account.plans, primaryPlans) {
        (account.plans - primaryPlans.toSet())
            .sortedBy(Plan::days)
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = DedDesign.hero,
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        LazyColumn(
            Modifier.fillMaxWidth().heightIn(max = 420.dp),
            contentPadding = PaddingValues(start = 22.dp, end = 22.dp, bottom = 24.dp),
        ) {
            item { Text("Выбрать срок", style = MaterialTheme.typography.titleLarge) }
            if (account.busy) item { DedLoadingBlock(Modifier.fillMaxWidth()) }
            // Appears only when not busy, so during a load just the loading block shows. An
            // account status message, if present, replaces the default text.
            if (account.plans.isEmpty() && !account.busy) item {
                Text(account.status ?: "Сейчас нет доступных тарифов.")
                TextButton(onClick = account::loadPlans) {
                    Text("Повторить загрузку")
                }
            }
            items(primaryPlans, key = { it.id }) { plan ->
                PeriodRow(plan.title, plan, !account.busy, onSelect)
            }
            // The toggle appears only when some plans fall outside the primary group.
            if (otherPlans.isNotEmpty()) item {
                TextButton(
                    onClick = { showOtherPeriods = !showOtherPeriods },
                ) {
                    Text(if (showOtherPeriods) "Свернуть другие сроки" else "Другой срок")
                }
            }
            // Other plans are added as items only while expanded, so collapsing removes them from
            // the list entirely.
            if (showOtherPeriods) {
                items(otherPlans, key = { it.id }) { plan ->
                    PeriodRow(plan.title, plan, !account.busy, onSelect)
                }
            }
        }
    }
}

/**
 * Draws one tappable row with the title filling the free width and the price at the right. The
 * whole surface calls onSelect with the plan unless disabled, and a divider follows every row,
 * including the last.
 */
@Composable private fun PeriodRow(title: String, plan: Plan, enabled: Boolean, onSelect: (Plan) -> Unit) {
    Surface(
        onClick = { onSelect(plan) },
        enabled = enabled,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 50.dp).padding(horizontal = 10.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, Modifier.weight(1f))
            DataLabel(plan.price, color = MaterialTheme.colorScheme.primary)
        }
    }
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}
