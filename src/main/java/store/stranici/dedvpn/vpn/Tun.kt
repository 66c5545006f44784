/*
 * Shared constants for the TUN interface; TUN_MTU also sets Xray's tun inbound MTU.
 */
package store.stranici.dedvpn.vpn

const val TUN_ADDRESS = "172.31.253.1"

const val TUN_MTU = 1_500
