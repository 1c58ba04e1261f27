/*
 * Shows the fixed word "Settings" in white, padded 18 dp horizontally and 10 dp vertically.
 * Because it is declared on BoxScope, it can be called only inside a Box's content.
 */
package org.weldador.servemessages

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun BoxScope.SettingsLabel() {
    Text("Settings", Modifier.padding(horizontal = 18.dp, vertical = 10.dp), color = Color.White)
}
