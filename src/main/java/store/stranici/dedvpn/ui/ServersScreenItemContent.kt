/*
 * Draws one server row in a lazy list from its index. The server's id is compared with the chosen,
 * active and measured ids, and is used to look up its ping, services and favorite state. Each
 * callback is wrapped so that it passes that id on. A server with no services entry gets an empty
 * map.
 */
package store.stranici.dedvpn.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import store.stranici.dedvpn.profile.ServerProfile
import store.stranici.dedvpn.vpn.ServiceResult
import store.stranici.dedvpn.vpn.WebService

@Composable
fun ServerItem(
    items: List<ServerProfile>,
    index: Int,
    chosen: String?,
    active: String?,
    pings: Map<String, PingResult>,
    services: Map<String, Map<WebService, ServiceResult>>,
    selecting: Boolean,
    onSelect: (String) -> Unit,
    onPing: (String?) -> Unit,
    canPing: Boolean,
    favorites: Set<String>,
    onFavorite: (String) -> Unit,
    measured: String?
) {
        // The index comes from the lazy list and must lie within items, or List.get throws.
        val server = items[index]
        // The ping is null when pings has no entry for this server.
        ServerRow(
            server = server,
            isChosen = server.id == chosen,
            isRunning = server.id == active,
            ping = pings[server.id],
            services = services[server.id].orEmpty(),
            selecting = selecting,
            onTap = {
                onSelect(server.id)
            },
            onPing = {
                onPing(server.id)
            },
            canPing = canPing,
            isFavorite = server.id in favorites,
            onFavorite = {
                onFavorite(server.id)
            },
            isMeasured = server.id == measured
        )
}

internal fun pingText(ping: PingResult?): String? = when (ping) {
    null -> null
    PingResult.Running -> "…"
    is PingResult.Finished -> ping.milliseconds?.let { "$it мс" } ?: "нет ответа"
}

@Composable
fun ServerRow(
    server: ServerProfile, isChosen: Boolean, isRunning: Boolean, ping: PingResult?,
    services: Map<WebService, ServiceResult>, selecting: Boolean, onTap: () -> Unit,
    onPing: () -> Unit, canPing: Boolean, isFavorite: Boolean, onFavorite: () -> Unit,
    isMeasured: Boolean
) {
    val colors = MaterialTheme.colorScheme
    Surface(
        shape = DedDesign.input,
        color = if (isChosen) colors.secondaryContainer else colors.surface,
        border = if (isRunning) BorderStroke(1.dp, colors.primary) else null,
    ) {
        Row(
            Modifier.fillMaxWidth().clickable(enabled = !selecting, onClick = onTap)
                .padding(start = 12.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(server.displayName, fontWeight = if (isChosen) FontWeight.SemiBold else FontWeight.Normal)
                Text(
                    "${server.address} · ${server.transport}",
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.onSurfaceVariant,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    pingText(ping)?.let { DataLabel(it, color = colors.primary) }
                    if (isMeasured) StatusTag("самый быстрый", StatusTone.GOOD)
                    if (isRunning) StatusTag("подключён", StatusTone.GOOD)
                    if (services.isNotEmpty()) {
                        val reached = services.values.count { it.reached }
                        StatusTag("$reached из ${services.size}", if (reached > 0) StatusTone.GOOD else StatusTone.BAD)
                    }
                }
            }
            TextButton(onClick = onPing, enabled = canPing) { Text("Пинг") }
            IconButton(onClick = onFavorite, modifier = Modifier.semantics { contentDescription = "Избранное" }) {
                Text(if (isFavorite) "★" else "☆", color = if (isFavorite) colors.primary else colors.onSurfaceVariant)
            }
        }
    }
}
