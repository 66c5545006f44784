/*
 * Maps a VpnState flow to the active profile id, emitting the id while the phase is ON and null
 * otherwise.
 */
package store.stranici.dedvpn

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import store.stranici.dedvpn.vpn.VpnPhase
import store.stranici.dedvpn.vpn.VpnState

class ActiveProfileFlow(private val source: Flow<VpnState>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Emits once for every upstream state, so repeated states produce repeated values.
        source.collect { state ->
            collector.emit(state.profileId.takeIf { state.phase == VpnPhase.ON })
        }
    }
}
