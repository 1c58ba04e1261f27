/*
 * Lays out a padded, vertically centred row: an element drawn from M.SEARCH at 18dp, a 10dp gap,
 * then a Field showing the query and writing each edit back to it.
 */
package org.weldador.servemessages

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun InboxSearchBar(query: MutableState<String>) {
    Row(
        Modifier.padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Mg(M.SEARCH, 18.dp, SA.light)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the field all row width left after the 18dp element and the spacer.
        Field(query.value, { query.value = it }, "Search messages", Modifier.weight(1f))
    }
}
