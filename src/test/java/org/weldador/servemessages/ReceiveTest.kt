/*
 * Drives the receiving side directly: an SMS-DELIVER broadcast, a WAP push that starts an MMS
 * download, the result of an MMS send, and the headless quick-reply service. Each test checks what
 * ends up in the provider through Store or the sms() helper defined with the UI tests, and checks
 * posted notifications through the NotificationManager shadow. Download and send results are
 * simulated by firing the PendingIntents recorded on the SmsManager shadow with a chosen result
 * code. Setup seeds one contact so notification titles can show a contact name.
 */
package org.weldador.servemessages

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Each String becomes its bytes plus a terminating zero byte; each Int becomes one byte through
 * toByte().
 */
fun bytes(vararg b: Any): ByteArray =
    b.flatMap { if (it is String) (it + "\u0000").toByteArray().toList() else listOf((it as Int).toByte()) }.toByteArray()

/** An m-notification.ind: transaction T1, content at http://mmsc.test/m1. */
val IND = bytes(0x8C, 0x82, 0x98, "T1", 0x8D, 0x92, 0x83, "http://mmsc.test/m1")

@RunWith(RobolectricTestRunner::class)
class ReceiveTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun phone() { PhoneStubs.install().seed("contact 5551234567 Ann Lee") }

    private fun notes() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private fun notified(): Notification = notes().single()

    private fun idle() = ShadowLooper.idleMainLooper()

    @Test fun smsDeliverLandsInTheInboxAndNotifies() {
        // an SMS-DELIVER from 5551234567 saying "Hello"
        val pdu = "00040A81551532547600006221116100000005C8329BFD06".chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // The permission is granted before the broadcast is sent.
        shadowOf(app).grantPermissions("android.permission.BROADCAST_SMS")
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp")); idle()
        // The delivered message is stored unread ("0") under the sender's address.
        assertEquals(listOf("5551234567"), sms("address", "Hello")); assertEquals(listOf("0"), sms("read", "Hello"))
        val n = notified()
        assertEquals("Ann Lee", n.extras.getString(Notification.EXTRA_TITLE))
        // The notification's content intent carries the sender's address, which opens that chat.
        assertEquals("5551234567", shadowOf(n.contentIntent).savedIntent.getStringExtra("address"))
    }

    @Test fun wapPushDownloadsAndTheRetrievedMmsIsStored() {
        // called as the platform does: Robolectric's manifest receivers drop the filter's mimeType
        MmsPushReceiver().onReceive(app, Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
            .setType("application/vnd.wap.mms-message").putExtra("data", IND))
        val d = smsShadow().lastDownloadedMultimediaMessageParams
        assertEquals("http://mmsc.test/m1", d.locationUrl)
        // a failed download stores and notifies nothing
        d.downloadedIntent!!.send(app, SmsManager.MMS_ERROR_HTTP_FAILURE, null); idle()
        assertEquals(0 to 0, Store.conversations(app).size to notes().size)
        // the platform writes the m-retrieve.conf (here: a From header on a sent message) and reports
        val conf = bytes(0x89, 22, 0x80, "5551234567/TYPE=PLMN") + Pdu.encodeSendReq(listOf("5550001111"),
            listOf(MmsPart("text/plain", "t.txt", "Pic!".toByteArray()), MmsPart("image/png", "p.png", png())))
        // Writing to the download's content URI stands in for the platform delivering the
        // retrieved message.
        app.contentResolver.openOutputStream(d.contentUri)!!.use { it.write(conf) }
        d.downloadedIntent!!.send(app, Activity.RESULT_OK, null); idle()
        // The temporary download file under the cache's mms directory is deleted once it is
        // stored.
        assertEquals(0, File(app.cacheDir, "mms").list()!!.size)
        val c = Store.conversations(app).single()
        // The conversation holds the sender first, then the other recipient.
        assertEquals(listOf("5551234567", "5550001111"), c.addresses)
        val m = Store.messages(app, c.id).single()
        assertEquals(listOf("Pic!", "5551234567", "image/png"), listOf(m.body, m.from, m.media.single().first))
        assertEquals("Ann Lee" to "Pic!", notified().let { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT) })
    }

    @Test fun mmsSentMovesTheOutboxRowAndDeletesThePdu() {
        // Each pass sends one MMS and fires its sent intent with one result: success must move the
        // row to the sent box (2), and failure to the failed box (5).
        for ((code, box) in listOf(Activity.RESULT_OK to "2", SmsManager.RESULT_ERROR_GENERIC_FAILURE to "5")) {
            Store.sendMms(app, listOf("5551234567", "5550001111"), "hi $code", emptyList())
            val pi = smsShadow().lastSentMultimediaMessageParams.sentIntent!!
            // The sent intent carries the provider row and the PDU file as extras, which is how
            // the result handler finds them.
            val row = Uri.parse(shadowOf(pi).savedIntent.getStringExtra("row"))
            val file = File(shadowOf(pi).savedIntent.getStringExtra("file")!!)
            val boxOf = { app.contentResolver.query(row, arrayOf("msg_box"), null, null, null)!!.use { it.moveToFirst(); it.getString(0) } }
            // Before any result, the row waits in the outbox (4).
            assertEquals("4", boxOf())
            pi.send(app, code, null); idle()
            assertEquals(box, boxOf()); assertFalse(file.exists())
        }
    }

    @Test fun quickReplySendsToEachRecipientAndNothingBlank() {
        fun reply(text: String) = Robolectric.buildService(HeadlessSmsSendService::class.java,
            Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:5551234;5557654"))
                .putExtra(Intent.EXTRA_TEXT, text)).create().startCommand(0, 1)
        // One recipient list separated by ';' gets one row per address; the blank reply must store
        // nothing, so the table holds exactly two rows.
        reply("On my way"); reply("  ")
        assertEquals(listOf("5551234", "5557654"), sms("address", "On my way"))
        assertEquals(2, app.contentResolver.query(Telephony.Sms.CONTENT_URI, null, null, null, null)!!.use { it.count })
    }
}
