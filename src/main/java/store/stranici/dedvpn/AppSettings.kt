/*
 * Picks a theme preset by date and lists other launchable apps, one entry per package, sorted
 * case-insensitively by label.
 */
package store.stranici.dedvpn

import android.content.Context
import android.content.Intent
import java.time.LocalDate

/**
 * WINTER up to and including the cutoff day, because !isAfter holds on it; OCEAN afterward.
 */
fun seasonalTheme(today: LocalDate = LocalDate.now()): ThemePreset =
    if (!today.isAfter(LocalDate.of(2027, 1, 31))) ThemePreset.WINTER
    else ThemePreset.OCEAN

fun installedApps(context: Context): List<InstalledApp> {
    val pm = context.packageManager
    val intent = Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
    val activities = pm.queryIntentActivities(intent, 0)
    return activities
        .mapNotNull { resolveInfo ->
            val pkg = resolveInfo.activityInfo.packageName
            // Drops this app's own launcher entry.
            if (pkg == context.packageName) null
            else InstalledApp(resolveInfo.loadLabel(pm).toString(), pkg)
        }
        .distinctBy { it.packageName }
        .sortedBy { it.name.lowercase() }
}
