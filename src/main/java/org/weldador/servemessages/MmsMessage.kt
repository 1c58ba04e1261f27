/*
 * Holds one decoded MMS: sender, recipients, seconds timestamp, parts and trId.
 */
package org.weldador.servemessages

data class MmsMessage(
    val from: String?,
    val to: List<String>,
    val dateSec: Long,
    val parts: List<MmsPart>,
    val trId: String?
)
