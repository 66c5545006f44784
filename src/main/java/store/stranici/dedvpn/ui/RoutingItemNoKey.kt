/*
 * Ignores its argument and always returns null, whatever value is passed in.
 */
package store.stranici.dedvpn.ui

private object RoutingItemNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
