/*
 * Runs the activity under Robolectric with a stubbed phone and checks the screens through the
 * Compose test tree. Each test installs PhoneStubs, often seeds it with SEED, launches
 * MainActivity, then finds nodes by text or by the glyph names that Mg puts in content
 * descriptions. Outgoing state is checked in the SMS provider through sms(), where the type column
 * moves from outbox (4) to sent (2) or failed (5). Sends are checked on the shadow of the default
 * SIM's SmsManager, whose recorded sent intents the tests fire by hand to simulate radio results.
 */
package org.weldador.servemessages

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Telephony
import android.telephony.SmsManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Two contacts and four messages: three in a thread with one address, and one in a thread whose
 * two addresses are comma-joined. The first test here expects unread badges of 2 and 1 from these.
 */
const val SEED = """
contact 5551234567 Ann Lee
contact 5557654321 Bo Chen
in 5551234567 Lunch at noon?
out 5551234567 Sure
in 5551234567 See you
in 5557654321,5550001111 I bring cake
"""

/**
 * Encodes an 8x8 bitmap as PNG, giving real image bytes for MMS parts and shared files.
 */
fun png(): ByteArray = ByteArrayOutputStream().also {
    Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
}.toByteArray()

/** The sms rows' column c whose body is b. */
fun sms(c: String, b: String) = RuntimeEnvironment.getApplication().contentResolver
    .query(Telephony.Sms.CONTENT_URI, arrayOf(c), "body=?", arrayOf(b), null)!!
    .use { buildList { while (it.moveToNext()) add(it.getString(0)) } }

/** The SmsManager that Store sends through (the default SIM's). */
fun smsShadow() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SmsManager::class.java)
    .createForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId()))

@RunWith(RobolectricTestRunner::class)
class AppTest {
    // The empty rule is needed because ActivityScenario, not the rule, launches the activity.
    @get:Rule val rule = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var phone: PhoneStubs

    @Before fun phone() { phone = PhoneStubs.install() }

    // setClass keeps the caller's action, data and extras while pointing the intent at
    // MainActivity.
    private fun start(i: Intent = Intent()) =
        ActivityScenario.launch<MainActivity>(i.setClass(app, MainActivity::class.java)).also { rule.waitForIdle() }

    private fun tap(s: String) = rule.onNodeWithText(s).performClick()
    private fun tapGlyph(m: M) = rule.onNodeWithContentDescription(m.name).performClick()
    private fun type(hint: String, s: String) = rule.onNodeWithText(hint).performTextInput(s)
    // Substring matching lets " Sent" or "Failed" be found inside longer status labels.
    private fun count(s: String) = rule.onAllNodesWithText(s, substring = true).fetchSemanticsNodes().size
    private fun shows(s: String) = assertTrue("$s not shown", count(s) > 0)
    private fun gone(s: String) = assertEquals("$s shown", 0, count(s))
    // The top edge in root coordinates, used to compare the vertical order of rows.
    private fun top(s: String) = rule.onNodeWithText(s).fetchSemanticsNode().boundsInRoot.top

    @Test fun emptyPhoneShowsEmptyInbox() {
        start(); shows("Messages"); shows("No conversations")
    }

    @Test fun inboxListsConversationsNewestFirst() {
        phone.seed(SEED); start()
        // The group thread is expected above the one-address thread, since the inbox lists the
        // newest conversation first.
        assertTrue(top("Bo Chen, (555) 000-1111") < top("Ann Lee"))
        shows("See you"); shows("I bring cake")
        rule.onNodeWithText("2").assertExists(); rule.onNodeWithText("1").assertExists()
        rule.onNodeWithContentDescription(M.GROUP.name).assertExists()
    }

    @Test fun searchKeepsTheMatchingConversation() {
        phone.seed(SEED); start()
        type("Search messages", "ann")
        shows("Ann Lee"); gone("I bring cake")
        // Appending "x" makes the query "annx", which matches nothing, so the empty state appears.
        rule.onNodeWithText("ann").performTextInput("x")
        shows("No conversations")
    }

    @Test fun longPressArchivesAndRestores() {
        phone.seed(SEED); val s = start()
        rule.onNodeWithText("Ann Lee").performTouchInput { longClick() }
        gone("Ann Lee"); shows("I bring cake")
        // Relaunching shows that the archive survives a new activity, since it is kept in
        // preferences.
        s.close(); start()
        gone("Ann Lee")
        tapGlyph(M.ARCHIVE); shows("Archived"); shows("Ann Lee"); gone("I bring cake")
        rule.onNodeWithText("Ann Lee").performTouchInput { longClick() }
        gone("Ann Lee"); tapGlyph(M.ARCHIVE); shows("Ann Lee")
    }

    @Test fun chatShowsTheThreadAndMarksItRead() {
        phone.seed(SEED)
        val now = System.currentTimeMillis()
        app.contentResolver.insert(Telephony.Sms.CONTENT_URI, ContentValues().apply {
            put("address", "5551234567"); put("body", "Oops"); put("date", now - 3_600_000)
            put("type", Telephony.Sms.MESSAGE_TYPE_FAILED)
        })
        // persistMms takes its date in seconds, so now / 1000 + 60 places the image a minute after
        // the current time.
        Store.persistMms(app, "5551234567", emptyList(), now / 1000 + 60,
            listOf(MmsPart("image/png", "p.png", png())), Telephony.Mms.MESSAGE_BOX_INBOX, null)
        start(); tap("Ann Lee")
        rule.onNodeWithContentDescription("image/png").assertExists()
        // Scrolls back to the first item, because the chat opens scrolled to the newest message.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        shows(SimpleDateFormat("EEEE, MMM d", Locale.US).format(Date()))
        shows("Lunch at noon?"); shows("Sure"); shows(" Sent"); shows("Oops"); shows(" Failed")
        // Opening the chat marks both incoming messages read.
        assertEquals(listOf("1", "1"), sms("read", "Lunch at noon?") + sms("read", "See you"))
        tapGlyph(M.BACK); tap("Bo Chen, (555) 000-1111")
        rule.onNodeWithText("Bo Chen").assertExists(); shows("I bring cake")
    }

    @Test fun sendFromChatSendsAndMarksTheRow() {
        phone.seed(SEED); start(); tap("Ann Lee")
        type("Text message", "Hello there"); tapGlyph(M.SEND)
        // Type 4 is the outbox: the row is written before any send result arrives.
        assertEquals(listOf("4"), sms("type", "Hello there"))
        val p = smsShadow().lastSentMultipartTextMessageParams
        assertEquals("5551234567" to listOf("Hello there"), p.destinationAddress to p.parts)
        shows(" Sending"); shows("Hello there")
        p.sentIntents[0].send(app, Activity.RESULT_OK, null); ShadowLooper.idleMainLooper()
        // A successful result moves the row to type 2; the count of 2 includes the seeded outgoing
        // message.
        assertEquals(listOf("2"), sms("type", "Hello there")); assertEquals(2, count(" Sent"))
        tapGlyph(M.BACK); tap("Bo Chen, (555) 000-1111")
        type("Text message", "Group hi"); tapGlyph(M.SEND)
        // A two-address thread goes through the multimedia path rather than the text one.
        assertNotNull(smsShadow().lastSentMultimediaMessageParams); shows("Group hi")
    }

    @Test fun aFailedPartFailsTheRowAndOnlyTheLastMarksItSent() {
        phone.seed(SEED); start(); tap("Ann Lee")
        // 300 characters need two SMS parts, so two sent intents are recorded.
        val long = "x".repeat(300)
        type("Text message", long); tapGlyph(M.SEND)
        val sent = smsShadow().lastSentMultipartTextMessageParams.sentIntents
        assertEquals(2, sent.size)
        sent[0].send(app, Activity.RESULT_OK, null); ShadowLooper.idleMainLooper()
        // Success on one part leaves the row in the outbox until the last part reports.
        assertEquals(listOf("4"), sms("type", long))
        sent[0].send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null); ShadowLooper.idleMainLooper()
        assertEquals(listOf("5"), sms("type", long)); shows("Failed")
        sent[1].send(app, Activity.RESULT_OK, null); ShadowLooper.idleMainLooper()
        // Once a part has failed, a later success on the last part does not mark the row as sent.
        assertEquals(listOf("5"), sms("type", long))
    }

    @Test fun newMessageChipsSuggestionsAndSend() {
        phone.seed(SEED); start(); tapGlyph(M.COMPOSE)
        tapGlyph(M.SEND); shows("Add a recipient"); tap("OK")
        // A trailing space after digits commits "555"; a trailing comma commits "5559".
        type("Name or number", "555 "); shows("555")
        type("Name or number", "5559,"); shows("5559")
        // "12ab" is not committed by typing; it contains a digit, so the Add button appears and
        // commits it.
        type("Name or number", "12ab"); tap("Add"); shows("12ab")
        // Tapping a chip removes that recipient.
        tap("555"); tap("5559"); tap("12ab"); gone("12ab"); rule.onNodeWithText("555").assertDoesNotExist()
        // Tapping a suggestion adds a chip, so the name appears both as a chip and in the
        // suggestion row.
        tap("Ann Lee"); assertEquals(2, count("Ann Lee"))
        type("Text message", "On my way"); tapGlyph(M.SEND)
        // After sending to one recipient, the new screen is that thread's chat, identified by its
        // dial glyph.
        rule.onNodeWithContentDescription(M.PHONE.name).assertExists(); shows("On my way")
        assertEquals(listOf("5551234567"), sms("address", "On my way"))
    }

    @Test fun settingsRowsExplainThemselves() {
        start(); tapGlyph(M.MORE)
        // Each row's dialog text is matched by substring and must close on OK.
        mapOf("Blocked numbers" to "open once ServeMessages", "Chat features" to "are RCS features",
            "RCS messaging" to "RCS (chat over data)", "Backup & sync" to "is planned").forEach { (row, text) ->
            tap(row); shows(text); tap("OK"); gone(text)
        }
    }

    @Test fun intentsOpenTheirScreens() {
        phone.seed(SEED)
        // An address extra opens that chat directly.
        start(Intent().putExtra("address", "5551234567")).use { shows("See you"); shows("Lunch at noon?") }
        // For SENDTO, the smsto: number becomes a chip and the sms_body extra becomes the draft.
        start(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5551234?body=x")).putExtra("sms_body", "Hi there")).use {
            rule.onNodeWithText("5551234").assertExists(); shows("Hi there")
        }
        val f = File(app.cacheDir, "p.png").apply { writeBytes(png()) }
        // A shared file with text opens the new-message screen with the text and a thumbnail whose
        // description is its MIME type.
        start(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TEXT, "Look")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f)))
        shows("Look"); rule.onNodeWithContentDescription("image/png").assertExists()
    }
}
