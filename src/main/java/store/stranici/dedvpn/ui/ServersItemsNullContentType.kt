/*
 * Maps every lazy-list item to a null content type.
 */
package store.stranici.dedvpn.ui

object ServersItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
