/*
 * Draws one server row in a lazy list from its index. The server's id is compared with the chosen,
 * active and measured ids, and is used to look up its ping, services and favorite state. Each
 * callback is wrapped so that it passes that id on. A server with no services entry gets an empty
 * map.
 */
package store.stranici.dedvpn.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import store.stranici.dedvpn.profile.ServerProfile

class ServersScreenItemContent(
    private val items: List<ServerProfile>,
    private val chosen: String,
    private val active: String,
    private val pings: Map<String, PingResult>,
    private val services: Map<String, Map<String, Long?>>,
    private val selecting: Boolean,
    private val onSelect: (String) -> Unit,
    private val onPing: (String) -> Unit,
    private val canPing: Boolean,
    private val favorites: Set<String>,
    private val onFavorite: (String) -> Unit,
    private val measured: String?
): @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items, or List.get throws.
        val server = items[index]
        // The ping is null when pings has no entry for this server.
        ServerRow(
            p = server,
            isChosen = server.id == chosen,
            isRunning = server.id == active,
            ping = pings[server.id],
            services = services[server.id].orEmpty(),
            selecting = selecting,
            onTap = {
                onSelect(server.id)
            },
            onPing = {
                onPing(server.id)
            },
            canPing = canPing,
            isFavorite = server.id in favorites,
            onFavorite = {
                onFavorite(server.id)
            },
            isMeasured = server.id == measured
        )
    }
}
