/*
 * Renders one row of a lazy chat list, using index i into the shared message list and checking the
 * neighbouring messages to decide which headers and footers to draw. A day label appears when the
 * previous message falls on a different calendar day. In group chats, a sender label appears where
 * an incoming run from a new sender starts. Media thumbnails and the text bubble follow, aligned
 * left for incoming messages and right for outgoing ones. A time and status footer appears only at
 * the end of a same-direction run or on failed messages.
 */
package org.weldador.servemessages

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun LazyItemScope.ChatMessageItem(i: Int, msgs: State<List<Msg>>, group: Boolean, ctx: Context, colors: List<Color>) {
    // prev is null for the first item, which forces the date header; i must be a valid index into
    // msgs.value.
    val m = msgs.value[i]; val prev = msgs.value.getOrNull(i - 1)
    val dayFmt = SimpleDateFormat("yyyyMMdd", Locale.US)
    // Comparing yyyyMMdd strings in the default time zone groups messages by calendar day, so
    // 23:59 followed by 00:01 the next day gets a new header.
    val needDate = prev == null || dayFmt.format(Date(prev.date)) != dayFmt.format(Date(m.date))
    if (needDate) {
        val lbl = SimpleDateFormat("EEEE, MMM d", Locale.US).format(Date(m.date))
        Text(lbl, Modifier.fillMaxWidth().padding(vertical = 10.dp).wrapContentWidth(),
            color = SA.textSec, fontSize = 12.sp)
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (m.incoming) Alignment.Start else Alignment.End) {
        // group showing the SPECIFIC sender above each incoming bubble (first of a run)
        if (group && m.incoming && m.from != null && (prev == null || prev.from != m.from)) {
            // The label shows only when the sender differs from the previous message's sender, so
            // consecutive messages from one member share a single label.
            val nm = Store.name(ctx, m.from)
            Text(nm, Modifier.padding(start = 10.dp, bottom = 2.dp), color = SA.cyan, fontSize = 11.sp)
        }
        // Each media entry is destructured as a (mime, uri) pair, giving one thumbnail per
        // attachment, stacked above the text.
        for ((mime, uri) in m.media) {
            MediaThumb(uri, mime, Modifier.padding(bottom = 4.dp).widthIn(max = 240.dp).size(220.dp))
        }
        // A blank body, as in a media-only message, draws no bubble.
        if (m.body.isNotBlank()) {
                // The sharper 6dp corner sits on the bottom side nearest the sender's edge:
                // bottom-left for incoming, bottom-right for outgoing.
                val shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp,
                        bottomEnd = if (m.incoming) 20.dp else 6.dp,
                        bottomStart = if (m.incoming) 6.dp else 20.dp)
                Box(Modifier.widthIn(max = 290.dp)
                    .clip(shape)
                    .background(if (m.incoming)
                            Brush.verticalGradient(listOf(SA.`interface`, SA.deep))
                        else Brush.linearGradient(colors))
                    .then(if (m.incoming) Modifier.border(1.dp, SA.electric.copy(alpha = 0.45f), shape) else Modifier)
                    .padding(horizontal = 15.dp, vertical = 10.dp)) {
                    Text(m.body, color = Color.White, fontSize = 15.sp)
                }
        }
        // With three outgoing messages then one incoming, only the third outgoing gets a footer;
        // the size check short-circuits so msgs.value[i+1] stays in range.
        val lastInRun = i == msgs.value.size -1 || msgs.value[i+1].incoming != m.incoming
            // Failed messages show their footer even in the middle of a run.
            if (lastInRun || m.status == "Failed") {
            Row(Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically ) {
                Text(timeLabel(m.date), color = SA.textSec, fontSize = 11.sp)
                if (!m.incoming && m.status.isNotBlank()) {
                    Spacer(Modifier.width(6.dp))
                    // Delivered and Sent get a check icon, tinted differently; any other status is
                    // shown as text only.
                    if (m.status == "Delivered" || m.status == "Sent") Mg(M.CHECK, 12.dp,
                        if (m.status == "Delivered") SA.cyan else SA.textSec)
                    Text(" " + m.status, color = if (m.status == "Failed") SA.red
                        else SA.textSec, fontSize = 11.sp)
                }
            }
        }
    }
}
