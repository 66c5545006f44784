/*
 * Immutable VPN status snapshot whose defaults describe the off state.
 */
package store.stranici.dedvpn.vpn

data class VpnState(
    val phase: VpnPhase = VpnPhase.OFF,
    val detail: String? = null,
    val delayMs: Long? = null,
    val profileId: String? = null,
    val profileName: String? = null,
    val startedAt: Long? = null,
)
