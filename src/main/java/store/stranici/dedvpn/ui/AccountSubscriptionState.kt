/*
 * Names five subscription states for an account, with no behaviour attached.
 */
package store.stranici.dedvpn.ui

enum class AccountSubscriptionState {
    NONE,
    LOADING,
    ADDED,
    AVAILABLE,
    DIFFERENT,
}
