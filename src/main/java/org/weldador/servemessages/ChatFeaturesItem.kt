/*
 * Renders one settings row through the injected row composable. Its click handler only overwrites
 * the info state with an explanation of which chat features work without RCS. It starts nothing
 * and keeps no state of its own.
 */
package org.weldador.servemessages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Typing indicators and read receipts are RCS-only, so they cannot be provided yet. */
internal class ChatFeaturesItem(
    private val info: MutableState<String>,
    private val row: @Composable (M, String, String, () -> Unit) -> Unit,
) {
    @Composable
    context(_: LazyItemScope)
    fun Content() {
        row(M.SEND, "Chat features", "Typing indicators and read receipts need RCS") {
            info.value =
                "Typing indicators and read receipts are RCS features, so they are not " +
                    "available yet. Delivery checkmarks show when your carrier confirms a text " +
                    "was sent or delivered."
        }
    }
}
