/*
 * Holds a port and password for a probe proxy.
 */
package store.stranici.dedvpn.vpn

data class ProbeProxy(val port: Int, val password: String)
