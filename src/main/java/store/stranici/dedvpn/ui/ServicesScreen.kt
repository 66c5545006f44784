/*
 * Renders the Services screen, which reports which web services answered through the
 * subscription's server profiles. The caller owns all state: per-profile results keyed by profile
 * id, the set of pending profile ids, the running id and a blocked flag. Actions go back only
 * through onCheck and onCancel. A summary panel merges results across servers into one best result
 * per service. A check button follows it, then one panel per profile listing each service through
 * ServiceLine. serviceTone maps a result to the colour tone used by both the dots and the rows.
 */
package store.stranici.dedvpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import store.stranici.dedvpn.profile.ServerProfile
import store.stranici.dedvpn.vpn.ServiceResult
import store.stranici.dedvpn.vpn.WebService

@Composable
fun ServicesScreen(
    profiles: List<ServerProfile>,
    results: Map<String, Map<WebService, ServiceResult>>,
    pending: Set<String>,
    runningId: String?,
    blocked: Boolean,
    onBack: () -> Unit,
    onCheck: (String?) -> Unit,
    onCancel: () -> Unit,
) {
    ScreenTitle("Сервисы", onBack)
    // With no profiles, only the title and a hint are drawn; the early return skips the list
    // entirely.
    if (profiles.isEmpty()) {
        Text("Добавьте подписку, чтобы проверить сервисы.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    val colors = MaterialTheme.colorScheme
    // Best result per service across all checked servers: a 2xx first, then a 3xx, then any.
    val bestResults = remember(results) {
        WebService.entries.associateWith { service ->
            val values = results.values.mapNotNull { it[service] }
            // Example: server A gave 403 and server B gave 200, so B's 200 wins. If A gave 301 and
            // B gave 500, the 301 wins. A service no server has checked maps to null.
            values.firstOrNull { it.status in 200..299 }
                ?: values.firstOrNull { it.status in 300..399 }
                ?: values.firstOrNull()
        }
    }
    LazyColumn(
        contentPadding = DedDesign.pagePadding,
        verticalArrangement = Arrangement.spacedBy(DedDesign.gap),
    ) {
        item {
            DedPanel {
                // Counts services whose merged result has reached set. The merge picks by status,
                // not by reached, so this follows the chosen result only.
                val reachable = bestResults.count { it.value?.reached == true }
                Text(
                    text = if (results.isEmpty()) "Сервисы ещё не проверены" else "$reachable из ${WebService.entries.size} отвечают",
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text(
                    if (results.isEmpty()) "Выберите сервер и запустите проверку." else "Результат по проверенным серверам",
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                    WebService.entries.forEach { service ->
                        val result = bestResults[service]
                        val title = service.title
                        val status = result?.label ?: "Не проверялся"
                        Column(
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The badge gets the title and status joined as one string, while the
                            // dot below carries the same status as colour.
                            ServiceBadge(service, "$title. $status")
                            Box(Modifier.size(5.dp).background(statusInk(serviceTone(result)), CircleShape))
                        }
                    }
                }
            }
        }
        item {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val label = when {
                    pending.isNotEmpty() -> "Проверяем сервисы…"
                    profiles.size > 1 -> "Проверить все серверы"
                    else -> "Проверить сервисы"
                }
                // The main button passes null rather than a profile id. Like the row buttons, it
                // stays disabled while blocked or while any id is pending, so no second check can
                // start until pending is empty.
                DedAction(label, { onCheck(null) }, Modifier.weight(1f), enabled = !blocked && pending.isEmpty())
                // Cancel appears only while something is pending.
                if (pending.isNotEmpty()) TextButton(onCancel) { Text("Отмена") }
            }
        }
        // Rows are keyed by profile id so their state follows the profile when the list changes.
        // LazyColumn rejects duplicate keys, so ids must be unique.
        items(profiles.size, key = { profiles[it].id }) { index ->
            val profile = profiles[index]
            val active = profile.id == runningId
            val checked = results[profile.id]
            DedPanel(contentPadding = PaddingValues(13.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = profile.displayName,
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.SemiBold,
                    )
                    TextButton(
                        onClick = { onCheck(profile.id) },
                        enabled = !blocked && pending.isEmpty(),
                    ) {
                        Text(
                            when {
                                // A pending profile that is not the one running is waiting its
                                // turn. The running one keeps the plain label and shows a progress
                                // bar instead.
                                pending.contains(profile.id) && !active -> "В очереди"
                                else -> "Проверить"
                            },
                        )
                    }
                }
                if (active) LinearProgressIndicator(Modifier.fillMaxWidth())
                // The tally is hidden while this profile runs, so stale counts are not shown next
                // to the progress bar. Example: 2 of 5 services reached gives a good tag, and 0
                // gives a bad one.
                if (!active && checked != null) {
                    val okCount = checked.values.count { it.reached }
                    StatusTag("$okCount из ${WebService.entries.size}", if (okCount > 0) StatusTone.GOOD else StatusTone.BAD)
                }
                WebService.entries.forEach { service ->
                    if (service != WebService.entries.first()) {
                        HorizontalDivider(color = colors.outlineVariant)
                    }
                    // A missing service entry or an unchecked profile passes null, which the row
                    // shows as not checked.
                    ServiceLine(service, checked?.get(service), active)
                }
            }
        }
    }
}

@Composable
private fun ServiceLine(service: WebService, result: ServiceResult?, running: Boolean) {
    // While running, any older result is hidden, so the dot turns neutral and the label switches
    // to the checking text.
    val shown = if (running) null else result
    val color = statusInk(serviceTone(shown))
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 34.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(7.dp).background(color, CircleShape))
        ServiceBadge(service, null)
        Text(
            service.title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
        )
        val label = when {
            running -> "Проверяем…"
            shown == null -> "Не проверялся"
            // Reached results show their delay. Among the rest, only 401, 403, 429 and 451 get the
            // numeric code appended, and any other failure shows the label alone.
            shown.reached -> "${shown.label} · ${shown.delayMs} мс"
            shown.status in listOf(401, 403, 429, 451) -> "${shown.label} · ${shown.status}"
            else -> shown.label
        }
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = color,
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Example: null gives neutral and 204 gives good. A 403 or 301 is below 500, so it gives caution,
 * and 503 gives bad. A result with a null status is treated as 500 and so counts as bad.
 */
private fun serviceTone(result: ServiceResult?): StatusTone = when {
    result == null -> StatusTone.NEUTRAL
    result.status in 200..299 -> StatusTone.GOOD
    (result.status ?: 500) < 500 -> StatusTone.CAUTION
    else -> StatusTone.BAD
}
