/*
 * Ignores its argument and always returns null, whatever value is passed in.
 */
package store.stranici.dedvpn.ui

private object RoutingItemNoKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}
