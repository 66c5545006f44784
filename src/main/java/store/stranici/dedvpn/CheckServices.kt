/*
 * Runs service checks for the given servers one after another and publishes progress through
 * MainActivity state: runningServiceCheck names the current profile, pendingServiceChecks shrinks
 * as each finishes, and serviceResults gains one entry per profile.
 */
package store.stranici.dedvpn

import store.stranici.dedvpn.profile.ServerProfile
import store.stranici.dedvpn.vpn.DedVpnService
import store.stranici.dedvpn.vpn.checkServerServices

internal suspend fun MainActivity.checkServices(servers: List<ServerProfile>) {
    try {
        for (profile in servers) {
            val uplink = DedVpnService.pingUplink
            // The VPN is up but its ping uplink is not ready yet, so checks would bypass the tunnel.
            if (uplink == null && DedVpnService.state.value.phase.running) {
                message = "Дождитесь подключения VPN и повторите проверку."
                break
            }
            runningServiceCheck = profile.id
            val result = checkServerServices(this, uplink, profile)
            // Drops the result if the profile was removed from the list while its check ran.
            if (profiles.any { it.id == profile.id }) {
                serviceResults = serviceResults + (profile.id to result)
            }
            pendingServiceChecks = pendingServiceChecks - profile.id
        }
    } finally {
        // Clears progress state even when the loop breaks, throws or is cancelled, so no check
        // stays shown as running or pending.
        runningServiceCheck = null
        pendingServiceChecks = emptySet()
    }
}
