/*
 * Groups a subscription with its parsed profiles and the number of skipped entries.
 */
package store.stranici.dedvpn.profile

data class SubscriptionDownload(
    val subscription: Subscription,
    val profiles: List<ServerProfile>,
    val skipped: Int
)
