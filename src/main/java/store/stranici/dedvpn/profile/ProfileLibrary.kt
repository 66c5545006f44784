/*
 * The saved server profiles together with the tracked subscription, if any.
 */
package store.stranici.dedvpn.profile

data class ProfileLibrary(
    val profiles: List<ServerProfile> = emptyList(),
    val subscription: Subscription? = null,
)
