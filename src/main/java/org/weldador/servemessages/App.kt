/*
 * Renders whichever screen the shared MutableState<Screen> holds, and lets every screen move to
 * another by writing a new value into it. App owns the state shared across screens: it asks once
 * for the manifest's ungranted permissions, maps the back key to the inbox, and shows any
 * non-empty info string as a dialog. Inbox and Chat reload whenever Bus.version changes; Inbox
 * filters by archive set and search text, and Chat marks its thread read. Chat and New both send
 * through Composer, using SMS for one plain-text recipient and MMS otherwise, and report failures
 * through info. Settings lists rows that each explain themselves.
 */
package org.weldador.servemessages

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.telephony.SubscriptionManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

/** Shows start.value; every screen navigates by setting it. */
@Composable
fun App(start: MutableState<Screen>) {
    val ctx = LocalContext.current
    // Shared by Chat, New and Settings for user-facing notices; any non-empty value opens the
    // dialog below, and clearing it closes the dialog.
    val info = remember { mutableStateOf("") }
    // Navigation replaces the whole screen value, so whoever holds start sees the change and App
    // recomposes into the new screen.
    val go: (Screen) -> Unit = { start.value = it }
    // The result callback is empty, so a denial is not acted on; the request is not repeated while
    // App stays in composition.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
    LaunchedEffect(Unit) {
        // the manifest's permissions not granted yet, asked once
        val need = ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions.orEmpty()
            .filter { ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED }
        // Launching only when something is missing avoids an empty permission dialog on a phone
        // that already granted everything.
        if (need.isNotEmpty()) ask.launch(need.toTypedArray())
    }
    // Enabled only off the inbox; on the inbox, back is left to the system's default handling.
    BackHandler(start.value != Screen.Inbox) { go(Screen.Inbox) }
    Box(Modifier.fillMaxSize()) {
        // Drawn outside the safeDrawingPadding box, so the background also fills the area under
        // the system bars while the content stays inside them.
        Image(painterResource(R.drawable.space_bg), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        Box(Modifier.fillMaxSize().safeDrawingPadding()) {
            // Binding s lets the Chat and New branches smart-cast and hand the screen's own data
            // to their composables.
            when (val s = start.value) {
                Screen.Inbox -> Inbox(go)
                is Screen.Chat -> Chat(s, go, info)
                is Screen.New -> New(s, go, info)
                Screen.Settings -> Settings(go, info)
            }
        }
    }
    // Both dismissing the dialog and pressing OK clear info, which is the only thing that keeps
    // the dialog shown.
    if (info.value.isNotEmpty()) AlertDialog({ info.value = "" },
        confirmButton = { TextButton({ info.value = "" }) { Text("OK") } }, text = { Text(info.value) })
}

/** Back glyph, title, and whatever the screen puts at the end. */
@Composable
private fun Bar(title: String, go: (Screen) -> Unit, end: @Composable () -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The back glyph always goes to the inbox, whichever screen drew the bar.
        Mg(M.BACK, 24.dp, SA.light, Modifier.clickable { go(Screen.Inbox) })
        // Weight 1f makes the title take the leftover width, so end content is pushed to the right
        // edge.
        Text(title, Modifier.weight(1f).padding(horizontal = 12.dp), color = Color.White, fontSize = 18.sp, maxLines = 1)
        end()
    }
}

/**
 * Conversation list, filtered by archived state and by the search text, with archive, settings and
 * compose controls.
 */
@Composable
private fun Inbox(go: (Screen) -> Unit) {
    val ctx = LocalContext.current
    val query = remember { mutableStateOf("") }
    val showArchived = remember { mutableStateOf(false) }
    // The archive set is read from preferences only on first composition; ids are kept as strings,
    // and the long-press action receives this state to update it.
    val archived = remember { mutableStateOf(prefs(ctx).getStringSet("archived", null).orEmpty()) }
    val v by Bus.version.collectAsState()
    val all = remember { mutableStateOf(emptyList<Convo>()) }
    // Re-runs each time Bus.version emits a new value, so any change published on Bus reloads the
    // list.
    LaunchedEffect(v) { all.value = loadConversations(ctx) }
    val q = query.value.trim()
    // A conversation is shown only when its archived membership equals the current view: archived
    // ones appear only in the Archived view.
    val list = all.value.filter { (it.id.toString() in archived.value) == showArchived.value }
        .filter { c -> (c.addresses + c.addresses.map { Store.name(ctx, it) } + c.snippet).any { it.contains(q, true) } }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(if (showArchived.value) "Archived" else "Messages", Modifier.weight(1f), color = Color.White, fontSize = 26.sp)
            Mg(M.ARCHIVE, 24.dp, if (showArchived.value) SA.cyan else SA.light,
                Modifier.clickable { showArchived.value = !showArchived.value })
            Spacer(Modifier.width(14.dp))
            Mg(M.MORE, 24.dp, SA.light, Modifier.clickable { go(Screen.Settings) })
        }
        InboxSearchBar(query)
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The empty-state text sits under the LazyColumn in the same Box, so it shows through
            // when the list has no rows.
            if (list.isEmpty()) Text("No conversations", Modifier.align(Alignment.Center), color = SA.textSec)
            LazyColumn(Modifier.fillMaxSize().padding(top = 8.dp)) {
                // Rows are keyed by conversation id, so each remembered photo stays with its
                // conversation when the order changes.
                items(list.size, ItemKeyAt({ (it as Convo).id }, list)::invoke, ItemContentTypeAt(NoItemKey, list)) { i ->
                    val c = list[i]
                    val names = c.addresses.joinToString(", ") { Store.name(ctx, it) }
                    // A photo is looked up only for one-address conversations, and remember keyed
                    // on c.id runs the contact lookup once per conversation.
                    val photo = remember(c.id) { c.addresses.singleOrNull()?.let { Store.photo(ctx, Store.contact(ctx, it)?.second) } }
                    Row(Modifier.fillMaxWidth()
                        .combinedClickable(onLongClick = ToggleArchiveAction(c, ctx, archived), onClick = OpenChatAction(go, c))
                        .padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(46.dp).clip(CircleShape).background(SA.`interface`), contentAlignment = Alignment.Center) {
                            when {
                                photo != null -> Image(photo, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                                c.group -> Mg(M.GROUP, 22.dp, SA.light)
                                else -> Text(names.firstOrNull { it.isLetterOrDigit() }?.uppercase() ?: "", color = Color.White, fontSize = 18.sp)
                            }
                        }
                        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                            Text(names, color = Color.White, fontSize = 16.sp, maxLines = 1)
                            Text(c.snippet, color = SA.textSec, fontSize = 13.sp, maxLines = 1)
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            Text(timeLabel(c.date), color = SA.textSec, fontSize = 11.sp)
                            // The unread badge is drawn only when the count is positive.
                            if (c.unread > 0) Text("${c.unread}", Modifier.padding(top = 4.dp).clip(CircleShape)
                                .background(SA.electric).padding(horizontal = 7.dp, vertical = 1.dp), color = Color.White, fontSize = 11.sp)
                        }
                    }
                }
            }
            // The compose button opens Screen.New with its default arguments.
            Mg(M.COMPOSE, 28.dp, Color.White, Modifier.align(Alignment.BottomEnd).padding(20.dp).clip(CircleShape)
                .background(SA.electric).clickable { go(Screen.New()) }.padding(14.dp))
        }
    }
}

/** Field, SIM switch (more than one SIM) and send; sub is -1 for the default SIM. */
@Composable
private fun Composer(text: MutableState<String>, sub: MutableState<Int>, send: () -> Unit) {
    val ctx = LocalContext.current
    // The subscription list is read once per composition of Composer; each pair is used as an id
    // and its short label.
    val subs = remember { Store.subs(ctx) }
    Row(Modifier.fillMaxWidth().padding(10.dp).clip(RoundedCornerShape(24.dp)).background(SA.deep)
        .padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Field(text.value, { text.value = it }, "Text message", Modifier.weight(1f))
        if (subs.size > 1) {
            // -1 stands for the default SIM, so it is resolved to the system's default SMS
            // subscription before the list lookup.
            val id = if (sub.value >= 0) sub.value else SubscriptionManager.getDefaultSmsSubscriptionId()
            // An id not in the list falls back to index 0. Tapping moves to the next SIM and wraps
            // around: with two SIMs at index 1, (1 + 1) % 2 = 0.
            val i = subs.indexOfFirst { it.first == id }.coerceAtLeast(0)
            Row(Modifier.clickable { sub.value = subs[(i + 1) % subs.size].first }.padding(6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Mg(M.SIM, 16.dp, SA.light); Text(subs[i].second, color = SA.textSec, fontSize = 11.sp)
            }
        }
        Mg(M.SEND, 36.dp, SA.cyan, Modifier.clickable(onClick = send).padding(6.dp))
    }
}

@Composable
private fun Chat(s: Screen.Chat, go: (Screen) -> Unit, info: MutableState<String>) {
    val ctx = LocalContext.current
    val v by Bus.version.collectAsState()
    // Message list and draft are keyed on s, so opening another thread starts with an empty list
    // and an empty field.
    val msgs = remember(s) { mutableStateOf(emptyList<Msg>()) }
    val text = remember(s) { mutableStateOf("") }
    // The SIM choice is not keyed on s, so it carries over when Chat switches threads without
    // leaving composition.
    val sub = remember { mutableStateOf(-1) }
    val ls = rememberLazyListState()
    // Reloads and marks the thread read both when the thread changes and when Bus.version changes,
    // so messages arriving while the chat is open are marked read too.
    LaunchedEffect(s, v) { msgs.value = chatMessages(ctx, s); markChatRead(ctx, s) }
    // Keyed on the message count, so it jumps to the newest message when the count changes, not on
    // every reload.
    LaunchedEffect(msgs.value.size) { if (msgs.value.isNotEmpty()) ls.scrollToItem(msgs.value.size - 1) }
    Column(Modifier.fillMaxSize()) {
        Bar(s.addresses.joinToString(", ") { Store.name(ctx, it) }, go) {
            // The dial action is offered only for one-address threads; ACTION_DIAL opens the
            // dialer with the number filled in and does not place the call.
            s.addresses.singleOrNull()?.let { a -> Mg(M.PHONE, 24.dp, SA.light, Modifier.clickable {
                ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$a")))
            }) }
        }
        LazyColumn(Modifier.weight(1f).padding(horizontal = 10.dp), ls) {
            // The group flag is passed when the thread has more than one address.
            items(msgs.value.size) { i -> ChatMessageItem(i, msgs, s.addresses.size > 1, ctx, listOf(SA.electric, SA.cyan)) }
        }
        Composer(text, sub) {
            val t = text.value
            // A blank draft sends nothing and keeps the field as it is.
            if (t.isBlank()) return@Composer
            // One address goes as SMS and the field is cleared without checking a result; groups
            // go as MMS, and the field is cleared only when sendMms reports success.
            if (s.addresses.size == 1) { Store.sendSms(ctx, s.addresses[0], t, sub.value); text.value = "" }
            else if (Store.sendMms(ctx, s.addresses, t, emptyList(), sub.value)) text.value = ""
            else info.value = "Message not sent"
        }
    }
}

@Composable
private fun New(s: Screen.New, go: (Screen) -> Unit, info: MutableState<String>) {
    val ctx = LocalContext.current
    // Recipients and text start from the screen's values, so an incoming share or SENDTO intent
    // can prefill them; keying on s resets them for a new screen.
    val to = remember(s) { mutableStateOf(s.to) }
    val q = remember(s) { mutableStateOf("") }
    val text = remember(s) { mutableStateOf(s.text) }
    val sub = remember { mutableStateOf(-1) }
    val convos = remember { mutableStateOf(emptyList<Convo>()) }
    // Suggestions come from the conversations loaded once here; unlike Inbox, this list does not
    // reload on Bus changes.
    LaunchedEffect(Unit) { convos.value = loadConversations(ctx) }
    // Raw addresses are matched case-sensitively and contact names ignoring case; an empty query
    // matches every address.
    val sugg = convos.value.flatMap { it.addresses }.distinct()
        .filter { it.contains(q.value) || Store.name(ctx, it).contains(q.value, true) }
    Column(Modifier.fillMaxSize()) {
        Bar("New message", go)
        Box { NewMessageContent(to, ctx, q) }
        LazyColumn(Modifier.weight(1f)) {
            // Suggestion rows are keyed by the address string, which distinct() keeps unique.
            items(sugg.size, NewMessageItemKey({ it!! }, sugg), NewMessageItemsNullKey) { i ->
                Column(Modifier.fillMaxWidth().clickable { NewMessageAddAction(sugg[i], to, q) }
                    .padding(horizontal = 16.dp, vertical = 10.dp)) {
                    Text(Store.name(ctx, sugg[i]), color = Color.White, fontSize = 15.sp)
                    Text(sugg[i], color = SA.textSec, fontSize = 12.sp)
                }
            }
        }
        // Attached files are shown only when the screen was opened with some, as a horizontally
        // scrolling row of thumbnails.
        if (s.files.isNotEmpty()) Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp)) {
            s.files.forEach { (u, t) -> MediaThumb(u, t, Modifier.padding(4.dp).size(96.dp)) }
        }
        Composer(text, sub) {
            val t = text.value
            // Checks run in this order: no recipient gives a notice; nothing to send does nothing;
            // one recipient with no files goes as SMS; anything else (a group, or any files, even
            // with blank text) goes as MMS, and a failed MMS gives a notice.
            val sent = when {
                to.value.isEmpty() -> { info.value = "Add a recipient"; false }
                t.isBlank() && s.files.isEmpty() -> false
                to.value.size == 1 && s.files.isEmpty() -> { Store.sendSms(ctx, to.value[0], t, sub.value); true }
                Store.sendMms(ctx, to.value, t, s.files, sub.value) -> true
                else -> { info.value = "Message not sent"; false }
            }
            // After a send, the screen is replaced by the recipients' thread, which openThread
            // creates when it does not yet exist.
            if (sent) go(openThread(ctx, to.value))
        }
    }
}

@Composable
private fun Settings(go: (Screen) -> Unit, info: MutableState<String>) {
    val ctx = LocalContext.current
    // Shared row layout passed into each settings item: icon, title, subtitle and click action,
    // with a trailing chevron.
    val row: @Composable (M, String, String, () -> Unit) -> Unit = { icon, title, subtitle, onClick ->
        Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Mg(icon, 22.dp, SA.light)
            Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
                Text(title, color = Color.White, fontSize = 16.sp)
                Text(subtitle, color = SA.textSec, fontSize = 12.sp)
            }
            Mg(M.CHEVRON, 18.dp, SA.textSec)
        }
    }
    Column(Modifier.fillMaxSize()) {
        // The header Box aligns to CenterEnd, so PaletteGlyph is drawn over the right end of the
        // back-and-label row.
        Box(Modifier.fillMaxWidth().padding(10.dp), contentAlignment = Alignment.CenterEnd) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Mg(M.BACK, 24.dp, SA.light, Modifier.clickable { go(Screen.Inbox) })
                Box { SettingsLabel() }
            }
            PaletteGlyph()
        }
        LazyColumn {
            // Each settings item is built with the shared row and, apart from the last, the info
            // state, so a tap can explain itself in the App dialog.
            item { BlockedNumbersItem(ctx, info, row).Content() }
            item { ChatFeaturesItem(info, row).Content() }
            item { RcsMessagingItem(info, row).Content() }
            item { BackupSyncItem(info, row).Content() }
            item { VersionLabel() }
        }
    }
}
