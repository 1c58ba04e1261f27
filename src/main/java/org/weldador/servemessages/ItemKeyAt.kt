package org.weldador.servemessages

// Maps a lazy list index to the key of the item at that index.
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must lie within items, or list access throws IndexOutOfBoundsException.
     */
    override fun invoke(p1: Int) = key(items[p1])
}
