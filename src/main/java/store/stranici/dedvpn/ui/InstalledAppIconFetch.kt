/*
 * Loads an installed app's icon from the package manager and converts it to a 64 by 64 Compose
 * bitmap, returning null if any step throws.
 */
package store.stranici.dedvpn.ui

import android.content.pm.PackageManager

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import store.stranici.dedvpn.InstalledApp

private suspend fun CoroutineScope.fetchInstalledAppIcon(
    manager: PackageManager,
    app: InstalledApp,
): ImageBitmap? = runCatching {
    manager.getApplicationIcon(app.packageName)
        .toBitmap(width = 64, height = 64)
        .asImageBitmap()
}.getOrNull()

@Composable
fun InstalledAppIcon(app: InstalledApp) {
    val packageManager = LocalContext.current.packageManager
    val icon by produceState<ImageBitmap?>(null, app.packageName) {
        value = withContext(Dispatchers.IO) { fetchInstalledAppIcon(packageManager, app) }
    }
    val bitmap = icon
    if (bitmap != null) Image(bitmap, contentDescription = null, modifier = Modifier.size(36.dp))
    else Box(Modifier.size(36.dp))
}
