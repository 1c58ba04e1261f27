/*
 * One MMS part, classified by type prefix, so a type with parameters such as a charset still
 * matches.
 */
package org.weldador.servemessages

data class MmsPart(val type: String, val name: String, val data: ByteArray) {
    fun isText() = type.startsWith("text/plain")
    fun isMedia() = type.startsWith("image/") || type.startsWith("video/") ||
        type.startsWith("audio/")
}
