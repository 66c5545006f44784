/*
 * Pings the given server profiles in batches and merges each batch's finished results into the
 * activity's pings map. Profiles deleted mid-run get no result. Afterwards it clears checkingPings
 * and restores the earlier results for entries left running, with previousPings as the snapshot
 * for that restore.
 */
package store.stranici.dedvpn

import android.os.SystemClock
import store.stranici.dedvpn.profile.ServerProfile
import store.stranici.dedvpn.ui.PingResult
import store.stranici.dedvpn.vpn.DedVpnService
import store.stranici.dedvpn.vpn.pingServers

suspend fun MainActivity.runPings(
    targets: List<ServerProfile>,
    endpoint: PingTarget,
    id: String?,
    onlyMissing: Boolean,
    previousPings: Map<String, PingResult>
) {
    try {
        // Servers are pinged four at a time; stop once the tunnel runs without a ping uplink.
        for (chunk in targets.chunked(4)) {
            val serviceUplink = DedVpnService.pingUplink
            if (serviceUplink == null && DedVpnService.state.value.phase.running) break
            val values = pingServers(this, serviceUplink, chunk, endpoint.url)
            // Read per chunk, after the ping returns, so that a profile removed meanwhile is
            // skipped: a chunk A,B,C with B deleted stores only A and C.
            val currentIds = profiles.map(ServerProfile::id).toSet()
            val all = chunk.zip(values).filter { (profile, _) ->
                profile.id in currentIds
            }.associate { (profile, ping) ->
                profile.id to PingResult.Finished(ping)
            }
            pings = pings + all
        }
        // Only a full run (no single id, not limited to missing results) with no target still
        // Running stamps the automatic-ping time.
        if (id == null && !onlyMissing && targets.none { pings[it.id] == PingResult.Running }) {
            lastAutomaticPingAt = SystemClock.elapsedRealtime()
        }
    } finally {
        // Results still running are dropped and replaced by the values from before this run.
        checkingPings = false
        // Keys still Running here never finished, for example after the loop breaks or the
        // coroutine is cancelled.
        val stuck = pings.filterValues { it == PingResult.Running }.keys
        pings = pings.filterValues { it != PingResult.Running }
        pings = pings + previousPings.filterKeys { it in stuck }
    }
}
