package org.weldador.servemessages

// Default per-item lambda for lazy list items: always yields null.
object NoItemKey : (Any?) -> Nothing? {
    /**
     * Ignores the item, so every item gets the same null.
     */
    override fun invoke(p1: Any?) = null
}
