/*
 * Holds fixed pieces of account-screen UI as composable lambdas stored once in vals: button
 * labels, dialog titles and body text, a list heading and loading bars. Each call site that passes
 * one of these gets the same lambda instance on every recomposition instead of a new one.
 * Receivers show where each block fits: RowScope for button-style content rows, no receiver for
 * dialog title and text slots, and LazyItemScope for entries in a lazy list. None of them reads
 * state or parameters, so their output depends only on theme and resources, and any of them can be
 * used in any order.
 */
package store.stranici.dedvpn.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import store.stranici.dedvpn.R

// Shared composable lambdas used by the account screen.
object AccountScreenSingletons {
    /**
     * Indeterminate full-width progress bar used as a lazy-list item. No progress value is passed,
     * so it keeps animating instead of showing a fraction.
     */
    internal val loadingIndicatorItem: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
        )
    }

    internal val changeEmailButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Изменить почту")
    }

    internal val sendCodeAgainButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Отправить код снова")
    }

    /**
     * The row receiver lays out the 18 dp Telegram icon, an 8 dp gap, then the label from left to
     * right. The icon's contentDescription is null, so accessibility services rely on the adjacent
     * "Log in via Telegram" text.
     */
    internal val telegramSignInButtonContent: @Composable RowScope.() -> Unit = {
        Image(
            painter = painterResource(R.drawable.ic_service_telegram),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text("Войти через Telegram")
    }

    internal val replaceSubscriptionButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Заменить подписку")
    }

    internal val copyLinkButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Копировать ссылку")
    }

    internal val shareButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Поделиться")
    }

    internal val pasteSubscriptionLinkButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Вставить ссылку на подписку")
    }

    internal val refreshAccountButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Обновить аккаунт")
    }

    internal val refreshDevicesButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Обновить устройства")
    }

    /**
     * Same "Delete" text as confirmDeleteDeviceButtonLabel, but a separate instance, so each caller
     * keeps its own.
     */
    internal val deleteDeviceButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Удалить")
    }

    internal val openTelegramCabinetButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Открыть кабинет в Telegram")
    }

    internal val shareInviteButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Поделиться приглашением")
    }

    internal val getLinkButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Получить ссылку")
    }

    internal val openPaymentButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Открыть оплату в браузере")
    }

    internal val checkPaymentButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Проверить оплату")
    }

    internal val choosePeriodButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Выбрать период")
    }

    internal val signOutButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Выйти")
    }

    internal val browserCabinetButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Кабинет в браузере")
    }

    internal val confirmDeleteDeviceButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Удалить")
    }

    /**
     * "Cancel"; cancelReplaceButtonLabel and cancelRenewButtonLabel carry the same text for other
     * dialogs.
     */
    internal val cancelDeleteDeviceButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * Has no receiver, matching a dialog title slot; the text asks whether to delete the device.
     */
    internal val deleteDeviceTitle: @Composable () -> Unit = {
        Text("Удалить устройство?")
    }

    internal val confirmReplaceButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Заменить")
    }

    internal val cancelReplaceButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val replaceSubscriptionTitle: @Composable () -> Unit = {
        Text("Заменить подписку?")
    }

    /**
     * Dialog body for the replace-subscription prompt: the app will load servers from this
     * account's subscription.
     */
    internal val replaceSubscriptionText: @Composable () -> Unit = {
        Text("Приложение загрузит серверы из подписки этого аккаунта.")
    }

    internal val cancelRenewButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val renewSubscriptionTitle: @Composable () -> Unit = {
        Text("Продлить подписку")
    }

    /**
     * "Subscription period" heading that uses the theme's titleLarge style with its weight forced
     * to SemiBold. A 14 dp bottom padding separates it from the items below.
     */
    internal val periodHeadingItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Период подписки",
            modifier = Modifier.padding(bottom = 14.dp),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * Same full-width loading bar as loadingIndicatorItem, kept as a separate instance for another
     * list.
     */
    internal val plansLoadingIndicatorItem: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
        )
    }

    /**
     * Label "Refresh plans", shown in a button row.
     */
    internal val refreshPlansButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Обновить тарифы")
    }
}
