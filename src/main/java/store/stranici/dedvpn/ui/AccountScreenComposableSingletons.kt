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
object AccountScreenComposableSingletons {
    /**
     * Indeterminate full-width progress bar used as a lazy-list item. No progress value is passed,
     * so it keeps animating instead of showing a fraction.
     */
    internal val `lambda$_900142958`: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
        )
    }

    internal val `lambda$_603613758`: @Composable RowScope.() -> Unit = {
        Text("Изменить почту")
    }

    internal val `lambda$1754426745`: @Composable RowScope.() -> Unit = {
        Text("Отправить код снова")
    }

    /**
     * The row receiver lays out the 18 dp Telegram icon, an 8 dp gap, then the label from left to
     * right. The icon's contentDescription is null, so accessibility services rely on the adjacent
     * "Log in via Telegram" text.
     */
    internal val `lambda$2044006016`: @Composable RowScope.() -> Unit = {
        Image(
            painter = painterResource(R.drawable.ic_service_telegram),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text("Войти через Telegram")
    }

    internal val `lambda$_877332307`: @Composable RowScope.() -> Unit = {
        Text("Заменить подписку")
    }

    internal val `lambda$1503341938`: @Composable RowScope.() -> Unit = {
        Text("Копировать ссылку")
    }

    internal val `lambda$_1806261079`: @Composable RowScope.() -> Unit = {
        Text("Поделиться")
    }

    internal val `lambda$1419878139`: @Composable RowScope.() -> Unit = {
        Text("Вставить ссылку на подписку")
    }

    internal val `lambda$_1805048202`: @Composable RowScope.() -> Unit = {
        Text("Обновить аккаунт")
    }

    internal val `lambda$786045905`: @Composable RowScope.() -> Unit = {
        Text("Обновить устройства")
    }

    /**
     * Same "Delete" text as lambda$191816427, but a separate instance, so each caller keeps its
     * own.
     */
    internal val `lambda$604781426`: @Composable RowScope.() -> Unit = {
        Text("Удалить")
    }

    internal val `lambda$1748710992`: @Composable RowScope.() -> Unit = {
        Text("Открыть кабинет в Telegram")
    }

    internal val `lambda$429978627`: @Composable RowScope.() -> Unit = {
        Text("Поделиться приглашением")
    }

    internal val `lambda$707014701`: @Composable RowScope.() -> Unit = {
        Text("Получить ссылку")
    }

    internal val `lambda$56063583`: @Composable RowScope.() -> Unit = {
        Text("Открыть оплату в браузере")
    }

    internal val `lambda$_1758799118`: @Composable RowScope.() -> Unit = {
        Text("Проверить оплату")
    }

    internal val `lambda$2022510390`: @Composable RowScope.() -> Unit = {
        Text("Выбрать период")
    }

    internal val `lambda$1668809196`: @Composable RowScope.() -> Unit = {
        Text("Выйти")
    }

    internal val `lambda$2016782983`: @Composable RowScope.() -> Unit = {
        Text("Кабинет в браузере")
    }

    internal val `lambda$191816427`: @Composable RowScope.() -> Unit = {
        Text("Удалить")
    }

    /**
     * "Cancel"; lambda$_1906960682 and lambda$_884714438 carry the same text for other dialogs.
     */
    internal val `lambda$1648135661`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * Has no receiver, matching a dialog title slot; the text asks whether to delete the device.
     */
    internal val `lambda$_1936529934`: @Composable () -> Unit = {
        Text("Удалить устройство?")
    }

    internal val `lambda$_200831080`: @Composable RowScope.() -> Unit = {
        Text("Заменить")
    }

    internal val `lambda$_1906960682`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val `lambda$_1572057999`: @Composable () -> Unit = {
        Text("Заменить подписку?")
    }

    /**
     * Dialog body for the replace-subscription prompt: the app will load servers from this
     * account's subscription.
     */
    internal val `lambda$_277639152`: @Composable () -> Unit = {
        Text("Приложение загрузит серверы из подписки этого аккаунта.")
    }

    internal val `lambda$_884714438`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val `lambda$277007295`: @Composable () -> Unit = {
        Text("Продлить подписку")
    }

    /**
     * "Subscription period" heading that uses the theme's titleLarge style with its weight forced
     * to SemiBold. A 14 dp bottom padding separates it from the items below.
     */
    internal val `lambda$_142845061`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Период подписки",
            modifier = Modifier.padding(bottom = 14.dp),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * Same full-width loading bar as lambda$_900142958, kept as a separate instance for another
     * list.
     */
    internal val `lambda$_1304313856`: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
        )
    }

    /**
     * Label "Refresh plans", shown in a button row.
     */
    internal val `lambda$_816121076`: @Composable RowScope.() -> Unit = {
        Text("Обновить тарифы")
    }
}
