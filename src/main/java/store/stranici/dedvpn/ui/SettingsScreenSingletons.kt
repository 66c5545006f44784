/*
 * Holds the settings screen's fixed bits of Compose content (button labels, lazy-list placeholders
 * and a small drawn icon) as single lambda values in an object, so each use gets the same
 * instance. The RowScope lambdas fit a button's content slot, and the LazyItemScope ones fit a
 * lazy list item.
 */
package store.stranici.dedvpn.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp

internal object SettingsScreenSingletons {
    internal val checkmarkText: @Composable () -> Unit = {
        Text("✓")
    }

    /**
     * The receiver is RowScope, so this label and the ones after it can be passed directly as a
     * button's content.
     */
    internal val writeSupportButtonText: @Composable RowScope.() -> Unit = {
        Text("Написать в поддержку")
    }

    internal val manualServersButtonText: @Composable RowScope.() -> Unit = {
        Text("Ручные серверы")
    }

    internal val addServerButtonText: @Composable RowScope.() -> Unit = {
        Text("Добавить один сервер")
    }

    internal val deleteSubscriptionButtonText: @Composable RowScope.() -> Unit = {
        Text("Удалить подписку с устройства")
    }

    internal val resetSettingsButtonText: @Composable RowScope.() -> Unit = {
        Text("Сбросить настройки")
    }

    internal val addRussianAppsButtonText: @Composable RowScope.() -> Unit = {
        Text("Добавить российские приложения")
    }

    /**
     * No progress value is given, so the bar animates indeterminately across the item's full
     * width.
     */
    internal val loadingIndicatorItem: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    internal val appsNotFoundItem: @Composable LazyItemScope.() -> Unit = {
        Text("Приложения не найдены.")
    }

    /**
     * The colour is read here because the Canvas draw block is not composable and cannot read
     * composition locals, so the strokes pick up the surrounding tint.
     */
    internal val backIcon: @Composable () -> Unit = {
        val color = LocalContentColor.current
        Canvas(modifier = Modifier.size(24.dp)) {
            // Two round-capped 2dp strokes meet at the middle left to form a left-pointing
            // chevron. In the 24dp box the points are about (15.1, 5.8), then (8.9, 12), then
            // (15.1, 18.2) dp.
            drawLine(color, Offset(size.width * 0.63f, size.height * 0.24f), Offset(size.width * 0.37f, size.height * 0.5f), 2.dp.toPx(), StrokeCap.Round)
            drawLine(color, Offset(size.width * 0.37f, size.height * 0.5f), Offset(size.width * 0.63f, size.height * 0.76f), 2.dp.toPx(), StrokeCap.Round)
        }
    }
}
