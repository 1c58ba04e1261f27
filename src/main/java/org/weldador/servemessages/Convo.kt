/*
 * An immutable conversation record with value equality, copy and destructuring generated from its
 * constructor properties.
 */
package org.weldador.servemessages

data class Convo(
    val id: Long,
    val addresses: List<String>,
    val snippet: String,
    val date: Long,
    val unread: Int,
    val group: Boolean,
)
