/*
 * Holds one SMS or MMS message, with its media as String and Uri pairs.
 */
package org.weldador.servemessages

import android.net.Uri

data class Msg(
    val id: Long, val mms: Boolean, val incoming: Boolean,
    val body: String, val date: Long, val status: String,
    val media: List<Pair<String, Uri>>,
    val from: String?
)
