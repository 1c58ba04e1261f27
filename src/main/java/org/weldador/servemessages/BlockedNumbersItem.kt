/*
 * Renders one settings row through the injected row composable. Its click handler starts the
 * system blocked-numbers screen from ctx. Any exception on that path writes a fallback message
 * into the info state instead.
 */
package org.weldador.servemessages

import android.content.Context
import android.telecom.TelecomManager
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Opens the system blocked-numbers UI; shared with ServePhone.
 * If it cannot be opened, an explanation is shown instead.
 */
internal class BlockedNumbersItem(
    private val ctx: Context,
    private val info: MutableState<String>,
    private val row: @Composable (M, String, String, () -> Unit) -> Unit,
) {
    @Composable
    context(_: LazyItemScope)
    fun Content() {
        row(M.BLOCK, "Blocked numbers", "Managed by your phone, shared with ServePhone") {
            try {
                // If the TelecomManager lookup returns null, the !! throws, so that case reaches
                // the same catch as an intent that cannot be started.
                ctx.startActivity(
                    ctx.getSystemService(TelecomManager::class.java)!!.createManageBlockedNumbersIntent()
                )
            } catch (e: Exception) {
                info.value =
                    "Blocked numbers open once ServeMessages or ServePhone is your default app."
            }
        }
    }
}
