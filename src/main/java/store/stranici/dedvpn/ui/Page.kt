/*
 * Identifies the nine pages of the screen.
 */
package store.stranici.dedvpn.ui

internal enum class Page {
    HOME,
    SERVERS,
    SETTINGS,
    APPS,
    THEMES,
    ACCOUNT,
    SERVICES,
    MANUAL_SERVERS,
    NEWS,
}
