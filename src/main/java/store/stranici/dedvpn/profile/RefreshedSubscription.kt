/*
 * Pairs a subscription download with the profile library saved from it.
 */
package store.stranici.dedvpn.profile

data class RefreshedSubscription(
    val download: SubscriptionDownload,
    val library: ProfileLibrary
)
