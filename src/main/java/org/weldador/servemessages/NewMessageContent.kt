/*
 * Renders a recipient editor: a horizontally scrolling row of chips, one for each entry in to,
 * above a text field bound to q. Both rows use the same two states, so a change made through one
 * shows in the other on recomposition. Typed text reaches add in three ways: a trailing comma, a
 * trailing space after a number, or the Add button. Each passes to, q and the cleaned text.
 * Tapping a chip removes that entry from to.
 */
package org.weldador.servemessages

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun BoxScope.NewMessageContent(
    to: MutableState<List<String>>,
    ctx: Context,
    q: MutableState<String>,
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            Text("To:", Modifier.padding(end = 8.dp), color = SA.textSec)
            // Each whole chip is clickable, and List minus drops only the first equal entry, so a
            // duplicated address needs one tap per copy.
            to.value.forEach { addr ->
                Row(
                    Modifier.padding(end = 6.dp).clip(RoundedCornerShape(14.dp))
                        .background(SA.electric)
                        .clickable { to.value = to.value - addr }
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The chip label comes from Store.name, while to keeps the raw address.
                    Text(Store.name(ctx, addr), color = Color.White, fontSize = 13.sp)
                    Spacer(Modifier.width(6.dp)); Mg(M.CLOSE, 10.dp)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Field(
                q.value,
                { s ->
                    q.value = s
                    // A trailing comma, or a trailing space after a phone number, commits the recipient.
                    when {
                        // Commas and spaces are stripped from both ends only, so "Ann, Bob,"
                        // passes "Ann, Bob" with its inner comma kept.
                        s.endsWith(",") -> add(to, q, s.trim(',', ' '))
                        // Only text made of digits and plus signs qualifies, e.g. "+1555 " passes
                        // "+1555", while "Ann " stays in the field.
                        s.endsWith(" ") && s.trim().all { it.isDigit() || it == '+' } ->
                            add(to, q, s.trim(',', ' '))
                    }
                },
                "Name or number",
                Modifier.weight(1f).padding(vertical = 8.dp),
            )
            // Add appears once the query holds any digit; tapping it trims only whitespace, so
            // commas reach add.
            if (q.value.any { it.isDigit() }) {
                Text("Add", Modifier.clickable { add(to, q, q.value.trim()) }.padding(8.dp),
                    color = SA.cyan)
            }
        }
    }
}
