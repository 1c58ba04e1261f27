package org.weldador.servemessages

// Maps a lazy list index to the content type of the item at that index.
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must lie within items, and the result may be null.
     */
    override fun invoke(p1: Int) = contentType(items[p1])
}
