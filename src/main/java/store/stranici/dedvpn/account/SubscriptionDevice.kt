/*
 * Device bound to a subscription, with a display name and platform text.
 */
package store.stranici.dedvpn.account

data class SubscriptionDevice(val id: String, val name: String, val platform: String)
