/*
 * Holds fixed labels for the servers screen; the RowScope ones fit button content slots, and the
 * parameterless ones fit plain composable slots.
 */
package store.stranici.dedvpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsServersScreenKt {
    internal val `lambda$-469035566`: @Composable RowScope.() -> Unit = {
        Text(text = "Добавить")
    }
    internal val `lambda$-685768006`: @Composable RowScope.() -> Unit = {
        Text(text = "Обновить подписку")
    }
    /**
     * These three take no receiver, unlike the RowScope labels above.
     */
    internal val `lambda$219673076`: @Composable () -> Unit = {
        Text(text = "Все страны")
    }
    internal val `lambda$-48197574`: @Composable () -> Unit = {
        Text(text = "Добавить подписку")
    }
    internal val `lambda$87631281`: @Composable () -> Unit = {
        Text(text = "Добавить один сервер")
    }
}
