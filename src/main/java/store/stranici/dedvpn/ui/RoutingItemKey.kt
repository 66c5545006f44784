/*
 * Turns a per-app key function into an index lookup over the given app list.
 */
package store.stranici.dedvpn.ui

import store.stranici.dedvpn.InstalledApp

private class RoutingItemKey(
    private val key: (InstalledApp) -> Any,
    private val items: List<InstalledApp>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
