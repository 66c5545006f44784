/*
 * Identifies the four dialog kinds that the screen can open.
 */
package store.stranici.dedvpn.ui

internal enum class Dialog {
    SUBSCRIPTION,
    SERVER,
    REMOVE_SUBSCRIPTION,
    RESET_SETTINGS
}
