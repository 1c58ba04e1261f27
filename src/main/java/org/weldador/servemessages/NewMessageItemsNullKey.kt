package org.weldador.servemessages

/**
 * Every item gets a null key, whatever it is.
 */
private val NewMessageItemsNullKey: (Any?) -> Any? = { null }
