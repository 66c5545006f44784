/*
 * Routing choices for the VPN, each with its display title.
 */
package store.stranici.dedvpn

enum class RoutingMode(val title: String) {
    ALL("Все приложения"),
    EXCEPT("Кроме выбранных"),
    ONLY("Только выбранные")
}
