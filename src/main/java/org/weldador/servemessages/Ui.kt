package org.weldador.servemessages

import android.content.Context
import android.net.Uri
import android.provider.Telephony
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Dark scheme from SA, Exo 2 for every Text. */
@Composable
fun ServeTheme(content: @Composable () -> Unit) {
    MaterialTheme(darkColorScheme(background = SA.midnight, surface = SA.deep, primary = SA.electric,
        secondary = SA.cyan, error = SA.red)) {
        ProvideTextStyle(LocalTextStyle.current.copy(fontFamily = FontFamily(Font(R.font.exo2))), content)
    }
}

// One glyph per M, in M's order: the ordinal picks it.
private const val GLYPHS = "⌕⋮✎←+☺♪➤▦◉▶⌖☻☎✉⍾❝⊘☁◐›✓✕▣▤⚇"

/** m's glyph at that size; the semantics name it, for readers and tests. */
@Composable
fun Mg(m: M, size: Dp, tint: Color = Color.White, modifier: Modifier = Modifier) {
    Box(modifier.size(size).semantics { contentDescription = m.name }, contentAlignment = Alignment.Center) {
        Text(GLYPHS[m.ordinal].toString(), Modifier.wrapContentSize(unbounded = true), color = tint, fontSize = (size.value * 0.8f).sp)
    }
}

/** One-line field, white on the dark theme, with the hint while empty. */
@Composable
fun Field(value: String, onChange: (String) -> Unit, hint: String, modifier: Modifier = Modifier) {
    BasicTextField(value, onChange, modifier, singleLine = true,
        textStyle = LocalTextStyle.current.copy(color = Color.White, fontSize = 15.sp),
        cursorBrush = SolidColor(SA.cyan),
        decorationBox = { inner ->
            Box { if (value.isEmpty()) Text(hint, color = SA.textSec, fontSize = 15.sp); inner() }
        })
}

/** An image part as a picture; a video, or an image that does not decode, as a plain box. */
@Composable
fun MediaThumb(uri: Uri, mime: String, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val img = remember(uri) { if (mime.startsWith("image/")) Store.photo(ctx, uri.toString()) else null }
    val m = modifier.clip(RoundedCornerShape(14.dp))
    if (img != null) Image(img, mime, m, contentScale = ContentScale.Crop)
    else Box(m.background(SA.deep), contentAlignment = Alignment.Center) {
        Mg(if (mime.startsWith("video/")) M.VIDEO else M.GALLERY, 40.dp, SA.light)
    }
}

/** "h:mm a" for today, else "MMM d". */
fun timeLabel(ms: Long): String {
    val day = SimpleDateFormat("yyyyMMdd", Locale.US)
    val today = day.format(Date(ms)) == day.format(Date())
    return SimpleDateFormat(if (today) "h:mm a" else "MMM d", Locale.US).format(Date(ms))
}

/** Adds a recipient once, skipping blanks, and clears the query. */
fun add(to: MutableState<List<String>>, q: MutableState<String>, num: String) {
    if (num.isNotBlank() && num !in to.value) to.value = to.value + num
    q.value = ""
}

fun prefs(ctx: Context) = ctx.getSharedPreferences("serve", Context.MODE_PRIVATE)

/** The thread of these addresses, made when new. */
fun openThread(ctx: Context, addresses: List<String>): Screen.Chat =
    Screen.Chat(Telephony.Threads.getOrCreateThreadId(ctx, addresses.toSet()), addresses)
