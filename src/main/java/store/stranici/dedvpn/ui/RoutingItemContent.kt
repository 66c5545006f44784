/*
 * Draws one row of the app routing list for a lazy list index: the app's icon, its name and a
 * checkbox. Tapping anywhere on the row toggles that app by writing a new Routing copy into the
 * shared draft state. In EXCEPT mode, a small label marks apps that are in the default direct
 * list.
 */
package store.stranici.dedvpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import store.stranici.dedvpn.InstalledApp
import store.stranici.dedvpn.Routing
import store.stranici.dedvpn.RoutingMode
import store.stranici.dedvpn.getDefaultDirectApps

@Composable
fun RoutingItemContent(items: List<InstalledApp>, draft: MutableState<Routing>, index: Int) {
        val item = items[index]
        // The checked state is membership in the draft's selected set, whatever the routing mode.
        val selected = item.packageName in draft.value.selected
        // The lambda is remembered per draft and item so it is not rebuilt on every recomposition;
        // it reads draft.value only when it runs, so it sees the latest routing.
        val onToggle = remember(draft, item) {
            { isSelected: Boolean ->
                val updated = if (isSelected) {
                    // Set plus and minus return new sets, so the old Routing is never mutated;
                    // adding a name already present or removing one that is absent leaves the set
                    // unchanged.
                    draft.value.selected + item.packageName
                } else {
                    draft.value.selected - item.packageName
                }
                // The edited set depends on the current routing mode.
                draft.value = if (draft.value.mode == RoutingMode.ONLY) {
                    draft.value.copy(included = updated)
                } else {
                    draft.value.copy(excluded = updated)
                }
            }
        }
        // The row is clipped to the input shape before background and toggleable are applied, so
        // the fill and the press ripple stay inside that outline.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(DedDesign.input)
                .background(
                    if (selected) {
                        MaterialTheme.colorScheme.surfaceVariant
                    } else {
                        MaterialTheme.colorScheme.surface
                    },
                )
                .toggleable(
                    value = selected,
                    role = Role.Checkbox,
                    onValueChange = onToggle,
                )
                .heightIn(min = 52.dp)
                .padding(horizontal = 11.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            InstalledAppIcon(app = item)
            // Weight 1 lets the text column take all the width left after the icon and the
            // checkbox.
            Column(modifier = Modifier.weight(1f)) {
                Text(item.name, fontWeight = FontWeight.Medium)
                if (
                    draft.value.mode == RoutingMode.EXCEPT &&
                    item.packageName in getDefaultDirectApps()
                ) {
                    Text(
                        text = "В списке DED VPN",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // onCheckedChange is null, so the checkbox only shows state; taps are handled by the
            // row's toggleable modifier, which gives the row a single click target.
            Checkbox(checked = selected, onCheckedChange = null)
        }
}
