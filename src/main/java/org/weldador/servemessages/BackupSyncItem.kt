package org.weldador.servemessages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Settings row for backup and sync to ServeNet, which is not built yet. */
internal class BackupSyncItem(
    private val info: MutableState<String>,
    private val row: @Composable (M, String, String, () -> Unit) -> Unit,
) {
    @Composable
    context(_: LazyItemScope)
    /**
     * Callable only with a LazyItemScope context, as inside a lazy list item.
     */
    fun Content() {
        row(M.CLOUD, "Backup & sync", "Planned") {
            // The tap only sets info; no backup or sync is started.
            info.value =
                "Message backup to ServeNet is planned and not built yet. Your messages are " +
                    "stored on this phone."
        }
    }
}
