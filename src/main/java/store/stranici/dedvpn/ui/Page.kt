/*
 * Identifies nine screens, and being private it is usable only within this file.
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
