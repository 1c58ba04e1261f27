/*
 * Holds one app-wide integer state flow, starting at zero, that collectors can observe.
 */
package org.weldador.servemessages

import kotlinx.coroutines.flow.MutableStateFlow

object Bus {
    val version = MutableStateFlow(0)
}
