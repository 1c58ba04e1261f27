/*
 * Holds the app's palette as Compose Color constants, each an opaque ARGB value, so screens refer
 * to colours by name rather than literals.
 */
package org.weldador.servemessages

import androidx.compose.ui.graphics.Color

// App colour palette.
object SA {
    val midnight  = Color(0xFF071329)
    val deep      = Color(0xFF0D2041)
    val `interface` = Color(0xFF102B52)
    val electric  = Color(0xFF268BFF)
    val cyan      = Color(0xFF00D9FF)
    val light     = Color(0xFF76C5FF)
    val textSec   = Color(0xFFA9BCD6)
    val green     = Color(0xFF22C55E)
    val red       = Color(0xFFEF4444)
}
