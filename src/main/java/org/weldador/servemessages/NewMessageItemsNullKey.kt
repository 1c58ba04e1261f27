/*
 * A key function that ignores its argument and always returns null.
 */
package org.weldador.servemessages

val NewMessageItemsNullKey: (Any?) -> Any? = { null }
