/*
 * Turns a list index into a key by applying the key function to that item.
 */
package store.stranici.dedvpn.ui

class ServersItemsKey(
    private val key: (item: Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
