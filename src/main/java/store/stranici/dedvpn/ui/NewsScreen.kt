/*
 * Renders the notifications screen as a scrolling list of three groups: a VPN announcement taken
 * from the subscription, an app-update panel, and fixed release notes. All state comes in as
 * parameters and every action goes back out through callbacks. The caller therefore owns the
 * update check, the download and the found update, and these composables only read the busy flags
 * to show progress and lock buttons.
 */
package store.stranici.dedvpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import store.stranici.dedvpn.network.Update
import store.stranici.dedvpn.profile.Subscription

@Composable
fun NewsScreen(
    subscription: Subscription?,
    appNotice: String?,
    update: Update?,
    status: String?,
    checking: Boolean,
    downloading: Boolean,
    onBack: () -> Unit,
    onOpenUrl: (String) -> Unit,
    onCheck: () -> Unit,
    onInstall: () -> Unit,
) {
    ScreenTitle("Уведомления", onBack)
    LazyColumn(
        contentPadding = DedDesign.pagePadding,
        verticalArrangement = Arrangement.spacedBy(DedDesign.gap),
    ) {
        item {
            SettingsGroup("Новости VPN") {
                // Blank announcement text counts as absent. A subscription with only a URL still
                // gets the generic new-announcement line, and one with neither gets the
                // no-announcements text.
                val announcement = subscription?.announcement?.takeIf(String::isNotBlank)
                val announcementUrl = subscription?.announcementUrl
                Text(
                    announcement
                        ?: announcementUrl?.let { "Новое объявление о VPN." }
                        ?: "Объявлений пока нет.",
                )
                // The open button depends only on the URL being present, so it can appear under
                // either the real text or the generic line.
                announcementUrl?.let { url ->
                    TextButton(onClick = { onOpenUrl(url) }) { Text("Открыть объявление") }
                }
            }
        }
        item {
            SettingsGroup("Обновления приложения") {
                appNotice?.let { Text(it) }
                AppUpdateContent(update, status, checking, downloading, onCheck, onInstall)
            }
        }
        item {
            SettingsGroup("DED VPN 0.13.3") {
                ReleaseNotesContent()
            }
        }
    }
}

@Composable
fun ReleaseNotesContent() {
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        DataLabel("DED VPN 0.13.3", color = MaterialTheme.colorScheme.primary)
        Text("После входа по почте или через Telegram приложение само загружает подписку.")
        Text(
            "В аккаунте доступны ссылка, устройства и продление.",
        )
        Text("Время подключения показано на главном экране. Автопинг обновляется раз в 30 минут.")
    }
}

@Composable
fun AppUpdateContent(
    update: Update?,
    status: String?,
    checking: Boolean,
    downloading: Boolean,
    onCheck: () -> Unit,
    onInstall: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            "DED VPN",
            Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
        )
        // The current version is a literal here, as in the release-notes group, and is never
        // compared with update.version.
        DataLabel("0.13.3", color = MaterialTheme.colorScheme.primary)
    }
    // Either busy flag shows the bar, and both buttons share the same enabled rule, so neither a
    // check nor an install can be triggered while one is running.
    if (checking || downloading) LinearProgressIndicator(Modifier.fillMaxWidth())
    TextButton(
        enabled = !checking && !downloading,
        onClick = onCheck,
    ) {
        // The label follows only checking; during a download the button is disabled but keeps its
        // normal text.
        Text(if (checking) "Проверяем…" else "Проверить обновления")
    }
    status?.let {
        Text(
            it,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // The install part appears only once the caller supplies an update; with a null update just
    // the check controls and status remain.
    update?.let {
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Text(
            "Доступна версия ${it.version}",
            fontWeight = FontWeight.SemiBold,
        )
        // Blank release notes are skipped rather than rendered as an empty line.
        if (it.notes.isNotBlank()) Text(it.notes)
        DedAction(
            title = if (downloading) "Загружаем…" else "Скачать обновление",
            onClick = onInstall,
            modifier = Modifier.fillMaxWidth(),
            enabled = !checking && !downloading,
        )
    }
}
