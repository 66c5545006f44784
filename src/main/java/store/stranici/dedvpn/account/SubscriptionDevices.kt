/*
 * Subscription devices with the reported total and the device limit.
 */
package store.stranici.dedvpn.account

data class SubscriptionDevices(val items: List<SubscriptionDevice>, val total: Int, val limit: Int)
