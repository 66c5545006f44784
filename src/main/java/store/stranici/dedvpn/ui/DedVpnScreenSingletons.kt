/*
 * Holds fixed Compose content-slot lambdas as fields of one object, so each lambda is built once
 * and callers pass the same instance on every recomposition. Row-scoped lambdas fill button slots,
 * and plain ones fill titles, text and placeholders.
 */
package store.stranici.dedvpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Constant content-slot lambdas used by DedVpnScreen, held once as singletons.
internal object DedVpnScreenSingletons {
    val servicesButtonLabel: @Composable RowScope.() -> Unit =
        { Text("Сервисы ›") }

    val whatsNewTitle: @Composable () -> Unit =
        { Text("Что нового") }

    /**
     * Only defers to ReleaseNotesContent, so the release-notes body is changed there, not here.
     */
    val releaseNotesContent: @Composable () -> Unit =
        { ReleaseNotesContent() }

    val resetButtonLabel: @Composable RowScope.() -> Unit =
        { Text("Сбросить") }

    val cancelButtonLabel: @Composable RowScope.() -> Unit =
        { Text("Отмена") }

    val resetSettingsQuestion: @Composable () -> Unit =
        { Text("Сбросить настройки?") }

    /**
     * This text only describes the reset to the user; the reset itself is done elsewhere.
     */
    val resetSettingsDetails: @Composable () -> Unit =
        { Text("Вернутся исходная тема, сайт проверки пинга, выбранный сервер и правила для приложений. Подписка и аккаунт сохранятся.") }

    val checkConnectionButtonLabel: @Composable RowScope.() -> Unit =
        { Text("Проверить подключение") }

    val deleteButtonLabel: @Composable RowScope.() -> Unit =
        { Text("Удалить") }

    val extendButtonLabel: @Composable RowScope.() -> Unit =
        { Text("Продлить") }

    /**
     * Same text as cancelButtonLabel, but kept as a separate instance for its own dialog.
     */
    val cancelDialogButtonLabel: @Composable RowScope.() -> Unit =
        { Text("Отмена") }

    val linkPlaceholderText: @Composable () -> Unit =
        { Text("https://…") }

    val pasteLinkButtonLabel: @Composable RowScope.() -> Unit =
        { Text("Вставить ссылку") }

    val addOneServerButtonLabel: @Composable RowScope.() -> Unit =
        { Text("Добавить один сервер") }

    /**
     * The error color is read from MaterialTheme when this runs, so it follows the active theme.
     */
    val deleteErrorButtonLabel: @Composable RowScope.() -> Unit =
        { Text("Удалить", color = MaterialTheme.colorScheme.error) }

    val cancelDeleteButtonLabel: @Composable RowScope.() -> Unit =
        { Text("Отмена") }
}
