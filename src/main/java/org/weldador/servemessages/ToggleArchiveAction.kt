/*
 * Copies the archived-id set, toggles this conversation's id, saves it under "archived" with an
 * asynchronous apply, replaces the state, then shows a toast.
 */
package org.weldador.servemessages

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

// Flips a conversation between archived and inbox, persisting the set of archived ids.
class ToggleArchiveAction(
    private val convo: Convo,
    private val context: Context,
    private val archived: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        val set = archived.value.toMutableSet()
        // add returns false when the id is already present, so that case removes it: {"7"} toggled
        // for id 7 becomes empty.
        if (!set.add(convo.id.toString())) set.remove(convo.id.toString())
        prefs(context).edit().putStringSet("archived", set).apply()
        archived.value = set
        Toast.makeText(context, if (set.contains(convo.id.toString())) "Archived" else "Moved to inbox", Toast.LENGTH_SHORT).show()
    }
}
