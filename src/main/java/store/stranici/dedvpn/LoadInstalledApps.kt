/*
 * Thin MainActivity wrapper returning installedApps for this activity.
 */
package store.stranici.dedvpn

internal fun MainActivity.loadInstalledApps(): List<InstalledApp> = installedApps(this)
