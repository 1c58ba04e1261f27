/*
 * Turns an item key function into a key lookup by index.
 */
package org.weldador.servemessages

fun NewMessageItemKey(key: (Any?) -> Any, items: List<Any?>): (Int) -> Any =
    { index -> key(items[index]) }
