/*
 * Identifies four dialog kinds, and being private it is visible only here.
 */
package store.stranici.dedvpn.ui

internal enum class Dialog {
    SUBSCRIPTION,
    SERVER,
    REMOVE_SUBSCRIPTION,
    RESET_SETTINGS
}
