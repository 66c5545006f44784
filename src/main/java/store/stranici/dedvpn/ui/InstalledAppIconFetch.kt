/*
 * Loads an installed app's icon from the package manager and converts it to a 64 by 64 Compose
 * bitmap, returning null if any step throws.
 */
package store.stranici.dedvpn.ui

import android.content.pm.PackageManager

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap

import kotlinx.coroutines.CoroutineScope

import store.stranici.dedvpn.InstalledApp

private suspend fun CoroutineScope.fetchInstalledAppIcon(
    manager: PackageManager,
    app: InstalledApp,
): ImageBitmap? = runCatching {
    manager.getApplicationIcon(app.packageName)
        .toBitmap(width = 64, height = 64)
        .asImageBitmap()
}.getOrNull()
