/*
 * Maps a routing mode to its title, usable wherever a mode-to-string function is expected.
 */
package store.stranici.dedvpn.ui

import store.stranici.dedvpn.RoutingMode

private object RoutingModeTitle : (RoutingMode) -> String {
    override fun invoke(mode: RoutingMode) = mode.title
}
