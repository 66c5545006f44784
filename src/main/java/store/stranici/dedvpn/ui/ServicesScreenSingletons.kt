/*
 * Holds one stop label as RowScope content, ready for a button slot on the services screen.
 */
package store.stranici.dedvpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ServicesScreenSingletons {
    internal val stopButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Остановить")
    }
}
