/*
 * Pairs an Android Network with its dns string.
 */
package store.stranici.dedvpn.vpn

import android.net.Network

data class Uplink(
    val network: Network,
    val dns: String,
)
