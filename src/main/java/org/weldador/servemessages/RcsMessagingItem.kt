/*
 * Renders the RCS settings row through the injected row composable. Clicking it overwrites the
 * info state with a fixed explanation, replacing any earlier value. Showing that text is left to
 * whoever owns the state.
 */
package org.weldador.servemessages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Settings row for RCS messaging; tapping it explains why RCS is not available. */
internal class RcsMessagingItem(
    private val info: MutableState<String>,
    private val row: @Composable (M, String, String, () -> Unit) -> Unit,
) {
    @Composable
    context(_: LazyItemScope)
    fun Content() {
        row(M.BUBBLE, "RCS messaging", "Not available yet") {
            info.value =
                "RCS (chat over data) needs a carrier or Google Jibe agreement that " +
                    "ServeMessages does not have yet. Texts and picture messages go over your " +
                    "carrier as SMS and MMS."
        }
    }
}
