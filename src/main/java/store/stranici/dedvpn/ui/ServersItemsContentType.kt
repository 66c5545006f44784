/*
 * Turns a list index into that item's content type through the wrapped function; bad indexes
 * throw.
 */
package store.stranici.dedvpn.ui

class ServersItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
