/*
 * Turns a per-app content-type function into an index lookup over the app list; the result may be
 * null.
 */
package store.stranici.dedvpn.ui

import store.stranici.dedvpn.InstalledApp

private class RoutingItemContentType(
    private val contentType: (InstalledApp) -> Any?,
    private val items: List<InstalledApp>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
