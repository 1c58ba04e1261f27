/*
 * Checks under Robolectric that Pdu turns a send request into bytes that decodeRetrieve reads
 * back, and that contentLocation reads a notification. It also checks which numbers Store.fmt
 * reformats, and that Store.sendMms turns down bad input without handing anything on for sending.
 */
package org.weldador.servemessages

import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test fun pduSendReqDecodesBackAndTruncatedGivesNull() {
        val parts = listOf(MmsPart("image/jpeg", "a.jpg", byteArrayOf(1, 2, 3)),
            MmsPart("text/plain", "t.txt", "héllo".toByteArray()), MmsPart("video/mp4", "v.mp4", byteArrayOf(9)))
        val pdu = Pdu.encodeSendReq(listOf("+1 (555) 123-4567", "5550001111"), parts)
        val m = Pdu.decodeRetrieve(pdu)!!
        assertNull(m.from)
        assertEquals(listOf("+15551234567", "5550001111"), m.to)
        assertEquals(parts.map { it.type to it.name }, m.parts.map { it.type to it.name })
        parts.zip(m.parts).forEach { (a, b) -> assertArrayEquals(a.data, b.data) }
        // Cutting the PDU just after its first 0x84 byte must make decodeRetrieve give null, not a
        // partial message.
        assertNull(Pdu.decodeRetrieve(pdu.copyOf(pdu.indexOf(0x84.toByte()) + 1)))
    }

    @Test fun contentLocationReadsTheNotification() {
        assertEquals("http://mmsc.test/m1" to "T1", Pdu.contentLocation(IND))
        // Keeping only the first 6 bytes still yields the transaction id "T1", but the location is
        // then null.
        assertEquals(null to "T1", Pdu.contentLocation(IND.copyOf(6)))
    }

    @Test fun fmtFormatsTenAndElevenDigitsOnly() {
        assertEquals("(555) 123-4567", Store.fmt("5551234567"))
        assertEquals("(555) 123-4567", Store.fmt("+1 555 123 4567"))
        // Eleven digits that don't start with 1 come back unchanged, as do letters and seven
        // digits.
        assertEquals("25551234567", Store.fmt("25551234567"))
        assertEquals("TEL5551234567", Store.fmt("TEL5551234567"))
        assertEquals("5551234", Store.fmt("5551234"))
    }

    @Test fun sendMmsRefusesUnreadableLargeAndEmpty() {
        val app = RuntimeEnvironment.getApplication()
        // One byte over a million, so sendMms is expected to refuse this attachment for its size.
        val big = File(app.cacheDir, "big.mp4").apply { writeBytes(ByteArray(1_000_001)) }
        val to = listOf("5551234567")
        // This Uri names a file that was never written, so it can't be read.
        assertFalse(Store.sendMms(app, to, "hi", listOf(Uri.fromFile(File(app.cacheDir, "none.mp4")) to "video/mp4")))
        assertFalse(Store.sendMms(app, to, "hi", listOf(Uri.fromFile(big) to "video/mp4")))
        // The text is only a space and there are no attachments, so there is nothing to send.
        assertFalse(Store.sendMms(app, to, " ", emptyList()))
        // lastSentMultimediaMessageParams staying null shows that none of the three calls handed
        // an MMS on for sending.
        assertNull(smsShadow().lastSentMultimediaMessageParams)
    }
}
