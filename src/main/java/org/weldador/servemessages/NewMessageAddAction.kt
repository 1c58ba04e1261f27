/*
 * Passes num to add together with the recipient list and query state.
 */
package org.weldador.servemessages

import androidx.compose.runtime.MutableState

fun NewMessageAddAction(
    num: String,
    to: MutableState<List<String>>,
    q: MutableState<String>,
) {
    add(to, q, num)
}
