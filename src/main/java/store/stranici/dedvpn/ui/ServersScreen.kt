/*
 * Builds the server list screen: profiles are filtered by a search text, a country and a preset,
 * grouped into titled sections and shown in a lazy list of ServerItem rows. The filter state lives
 * here in saveable state, and every user action goes back out through the callbacks. A country
 * code is read from a flag emoji in each profile's display name and then named in Russian. The
 * derived lists are remembered under keys, so they are rebuilt only when their inputs change.
 */
package store.stranici.dedvpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale
import store.stranici.dedvpn.profile.ServerProfile
import store.stranici.dedvpn.vpn.ServiceResult
import store.stranici.dedvpn.vpn.WebService

@Composable
fun ServersScreen(
    profiles: List<ServerProfile>, chosen: String?, active: String?,
    favorites: Set<String>, recent: List<String>,
    pings: Map<String, PingResult>, services: Map<String, Map<WebService, ServiceResult>>, selecting: Boolean,
    probing: Boolean, canPing: Boolean, canEdit: Boolean, onBack: () -> Unit,
    onSelect: (String) -> Unit, onFavorite: (String) -> Unit, onPing: (String?) -> Unit,
    onAddSubscription: () -> Unit, onAddServer: () -> Unit, onRefresh: (() -> Unit)?
) {
    // The count is of all profiles, not of the filtered rows.
    ScreenTitle(if (profiles.isEmpty()) "Серверы" else "Серверы · ${profiles.size}", onBack)
    // rememberSaveable keeps the query, country, preset and menu flag across configuration
    // changes.
    var query by rememberSaveable { mutableStateOf("") }
    var country by rememberSaveable { mutableStateOf<String?>(null) }
    var countryMenu by rememberSaveable { mutableStateOf(false) }
    var preset by rememberSaveable { mutableStateOf(ServerFilter.ALL) }
    // Holds only distinct codes found in names, sorted by their Russian names; it is recomputed
    // only when profiles change.
    val countries = remember(profiles) { profiles.mapNotNull { it.displayName.countryOf() }.distinct().sortedBy { it.countryName() } }
    // Matching ignores case. A blank query matches everything, because contains("") is true. A
    // query also matches when it appears in the country's Russian name.
    val filtered = remember(profiles, query, country, preset, favorites, recent) {
        val needle = query.trim()
        val items = profiles.filter { profile ->
            val code = profile.displayName.countryOf()
            (country == null || code == country) &&
                (profile.displayName.contains(needle, true) || code?.countryName()?.contains(needle, true) == true) &&
                (preset != ServerFilter.FAVORITES || favorites.contains(profile.id))
        }
        // RECENT follows the order of the recent ids and drops ids with no matching filtered
        // profile.
        if (preset == ServerFilter.RECENT) recent.mapNotNull { id -> items.firstOrNull { it.id == id } } else items
    }
    val sections = remember(filtered, preset) {
        // Other presets give one section titled by the preset; ALL gives special servers first,
        // then the rest.
        if (preset != ServerFilter.ALL) listOf(preset.title to filtered)
        else listOf("Специальные" to filtered.filter(ServerProfile::isSpecial), "Локации" to filtered.filterNot(ServerProfile::isSpecial))
    }
    // Needs at least two finished pings, so a single result is never marked fastest. For example,
    // 120 ms and 80 ms pick the 80 ms id. On a tie, minByOrNull keeps the first profile in list
    // order.
    val fastestId = remember(profiles, pings) {
        profiles.mapNotNull { profile ->
            (pings[profile.id] as? PingResult.Finished)?.milliseconds?.let { profile.id to it }
        }.takeIf { it.size > 1 }?.minByOrNull { it.second }?.first
    }
    LazyColumn(
        contentPadding = DedDesign.pagePadding,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            DedInput(query, { query = it }, "Поиск по серверу или стране")
            FlowRow(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                ServerFilter.entries.forEach { item -> FilterChip(preset == item, onClick = { preset = item }, label = { Text(item.title) }) }
                if (countries.isNotEmpty()) Box {
                    FilterChip(country != null, onClick = { countryMenu = true }, label = { Text(country?.countryName() ?: "Страна") })
                    DropdownMenu(countryMenu, onDismissRequest = { countryMenu = false }) {
                        DropdownMenuItem(text = { Text("Все страны") }, onClick = { country = null; countryMenu = false })
                        countries.forEach { code ->
                            DropdownMenuItem(text = { Text(code.countryName()) }, onClick = { country = code; countryMenu = false })
                        }
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                FlowRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    TextButton(onClick = { onPing(null) }, enabled = canPing && profiles.isNotEmpty()) {
                        Text(if (probing) "Измеряем задержку…" else "Проверить пинг")
                    }
                    // The refresh button appears only when a refresh callback is supplied.
                    onRefresh?.let { refresh -> TextButton(onClick = refresh, enabled = canEdit) { Text("Обновить") } }
                }
                AddServersMenu(canEdit, onAddSubscription, onAddServer)
            }
        }
        // The checks run in order. After the profiles and FAVORITES cases, a blank query with no
        // country can only leave an empty list under RECENT, because ALL would then show every
        // profile.
        if (filtered.isEmpty()) item {
            DedPanel {
                Text(
                    when {
                        profiles.isEmpty() -> "Добавьте подписку или сервер"
                        query.isBlank() && country == null && preset == ServerFilter.FAVORITES -> "Избранных серверов пока нет"
                        query.isBlank() && country == null -> "Недавних подключений пока нет"
                        else -> "Серверы не найдены"
                    },
                    style = MaterialTheme.typography.titleMedium
                )
                if (preset == ServerFilter.FAVORITES && query.isBlank() && country == null && profiles.isNotEmpty()) {
                    Text("Нажмите звезду рядом с сервером.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        // Empty sections are skipped, so no header stands alone. Headers are shown only under ALL
        // and are keyed by title. Rows are keyed by profile id, and all keys must be unique across
        // the whole LazyColumn.
        sections.filter { it.second.isNotEmpty() }.forEach { (title, items) ->
            if (preset == ServerFilter.ALL) item(key = title) {
                Text(
                    title,
                    Modifier.padding(start = 2.dp, top = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge
                )
            }
            items(items.size, key = { index -> items[index].id }) { index ->
                ServerItem(items, index, chosen, active, pings, services, selecting, onSelect, onPing, canPing, favorites, onFavorite, fastestId)
            }
        }
    }
}

@Composable
fun AddServersMenu(enabled: Boolean, onAddSubscription: () -> Unit, onAddServer: () -> Unit) {
    // Plain remember, so the open menu is not restored after recreation.
    var menu by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { menu = true }, enabled = enabled) { Text("Добавить") }
        DropdownMenu(menu, onDismissRequest = { menu = false }) {
            // The menu closes before the callback runs.
            DropdownMenuItem(text = { Text("Добавить подписку") }, onClick = { menu = false; onAddSubscription() })
            DropdownMenuItem(text = { Text("Добавить сервер") }, onClick = { menu = false; onAddServer() })
        }
    }
}

/**
 * A profile is special when its upper-cased name contains any of these markers.
 */
private val ServerProfile.isSpecial: Boolean get() = displayName.uppercase().let { name ->
    "AUTO" in name || "RU SMART" in name || "ЛУЧШИЙ ПИНГ" in name || "YOUTUBE БЕЗ" in name
}

// Two adjacent regional indicator symbols (a flag emoji) give the ISO country code.
private fun String.countryOf(): String? {
    // Works on code points, because regional indicator symbols lie outside the BMP and take two
    // chars each.
    val points = codePoints().toArray().asList()
    // Scans adjacent pairs and returns the first pair that forms a known code, or null if none
    // does.
    return points.zipWithNext().firstNotNullOfOrNull { (a, b) ->
        if (a in 0x1F1E6..0x1F1FF && b in 0x1F1E6..0x1F1FF) {
            // Shifts each indicator onto 'A'..'Z'. For example, 0x1F1E9 and 0x1F1EA give "DE".
            val code = "${(a - 0x1F1E6 + 'A'.code).toChar()}${(b - 0x1F1E6 + 'A'.code).toChar()}"
            // XK is accepted on its own, because it is not among Locale.getISOCountries().
            code.takeIf { it == "XK" || it in Locale.getISOCountries() }
        } else null
    }
}

/**
 * XK gets a fixed Russian name; any other code is named by the region's display name in Russian.
 */
private fun String.countryName(): String =
    if (this == "XK") "Косово" else Locale.Builder().setRegion(this).build()
        .getDisplayCountry(Locale.forLanguageTag("ru"))
