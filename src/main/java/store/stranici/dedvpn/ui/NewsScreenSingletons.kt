/*
 * Holds reusable composable content for the news screen: a list item with a panel whose button
 * shows or hides release notes, and a row label for a details button.
 */
package store.stranici.dedvpn.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.unit.Dp

internal object NewsScreenSingletons {
    /**
     * The expanded flag lives in rememberSaveable, so it survives recreation such as rotation; it
     * starts false, so the notes stay hidden until the first click.
     */
    internal val releaseNotesItem: @Composable LazyItemScope.() -> Unit = {
        var expanded by rememberSaveable { mutableStateOf(false) }
        DedPanel(contentPadding = PaddingValues(Dp(14f), Dp(8f))) {
            // Each click flips the flag and recomposes the panel: false becomes true and the notes
            // appear, and a second click hides them.
            TextButton(onClick = {
                expanded = !expanded
            }) {
                Text(if (expanded) "Свернуть" else "Что нового")
            }
            // ReleaseNotesContent is composed only while expanded.
            if (expanded) {
                ReleaseNotesContent()
            }
        }
    }
    internal val detailsButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Подробнее")
    }
}
