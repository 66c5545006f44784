/*
 * Holds fixed labels for the servers screen; the RowScope ones fit button content slots, and the
 * parameterless ones fit plain composable slots.
 */
package store.stranici.dedvpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ServersScreenSingletons {
    internal val addButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Добавить")
    }
    internal val refreshSubscriptionButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Обновить подписку")
    }
    /**
     * These three take no receiver, unlike the RowScope labels above.
     */
    internal val allCountriesText: @Composable () -> Unit = {
        Text(text = "Все страны")
    }
    internal val addSubscriptionText: @Composable () -> Unit = {
        Text(text = "Добавить подписку")
    }
    internal val addOneServerText: @Composable () -> Unit = {
        Text(text = "Добавить один сервер")
    }
}
