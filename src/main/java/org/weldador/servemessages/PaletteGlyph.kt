/*
 * Calls Mg with M.PALETTE, 22.dp and SA.light inside a BoxScope.
 */
package org.weldador.servemessages

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
fun BoxScope.PaletteGlyph() {
    Mg(M.PALETTE, 22.dp, SA.light)
}
