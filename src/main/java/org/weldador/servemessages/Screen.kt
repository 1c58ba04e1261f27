/*
 * Lists the app's navigation destinations as a sealed class, so a when over Screen can cover every
 * case; Chat and New carry their own arguments.
 */
package org.weldador.servemessages

import android.net.Uri

sealed class Screen {
    object Inbox : Screen()
    data class Chat(val thread: Long, val addresses: List<String>) : Screen()
    data class New(
        val to: List<String> = emptyList(),
        val text: String = "",
        val files: List<Pair<Uri, String>> = emptyList()
    ) : Screen()
    object Settings : Screen()
}
