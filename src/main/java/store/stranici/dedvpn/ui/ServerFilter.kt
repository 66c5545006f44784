/*
 * Server list filters, each carrying its Russian display title.
 */
package store.stranici.dedvpn.ui

internal enum class ServerFilter(val title: String) {
    ALL("Все"),
    FAVORITES("Избранное"),
    RECENT("Недавние"),
}
