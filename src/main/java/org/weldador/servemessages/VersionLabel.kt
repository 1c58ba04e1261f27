/*
 * Shows a fixed app name and version line in SA.textSec at 12 sp, padded 20 dp. Because it is a
 * LazyItemScope extension, it can be called only from a lazy list item's content.
 */
package org.weldador.servemessages

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.VersionLabel() {
    Text(
        "ServeMessages 1.0.0 by Northwind Labs",
        Modifier.padding(20.dp),
        color = SA.textSec,
        fontSize = 12.sp,
    )
}
