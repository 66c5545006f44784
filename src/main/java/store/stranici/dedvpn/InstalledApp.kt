/*
 * Pairs an app's display label with its identifying package name.
 */
package store.stranici.dedvpn

data class InstalledApp(
    val name: String,
    val packageName: String,
)
