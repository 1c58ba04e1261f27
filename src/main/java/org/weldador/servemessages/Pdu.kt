/*
 * Builds outgoing m-send.req PDUs and pulls fields out of incoming m-notification.ind and
 * m-retrieve.conf PDUs in WAP binary header encoding. Encoding writes header bytes straight into a
 * ByteArrayOutputStream, with uintvar and text for variable-length numbers and null-terminated
 * strings. Decoding walks the input with the private Reader, whose shared pos each helper advances
 * past what it consumed, and uses skip for fields it does not handle. Both directions share
 * CONTENT_TYPES to map one-byte type codes to MIME strings.
 */
package org.weldador.servemessages

import java.io.ByteArrayOutputStream

/**
 * MMS PDU builders and decoders (WAP binary encoding).
 */
object Pdu {

    // Well-known content-type codes
    private val CONTENT_TYPES = mapOf(
        3 to "text/plain",
        29 to "image/gif",
        30 to "image/jpeg",
        32 to "image/png",
        35 to "application/vnd.wap.multipart.mixed",
        51 to "application/vnd.wap.multipart.related",
        38 to "application/vnd.wap.multipart.alternative"
    )

    // ---- uintvar & friends ----------------------------------------------------------------

    private fun uintvar(out: ByteArrayOutputStream, value: Int) {
        // Collects 7-bit groups lowest first, setting the continuation bit 0x80 on all but the
        // lowest, then writes them in reverse; 300 gives groups 0x2C and 0x82, written as 0x82
        // 0x2C.
        val stack = ArrayList<Int>()
        var v = value
        stack.add(v and 0x7F)
        v = v ushr 7
        while (v > 0) {
            stack.add((v and 0x7F) or 0x80)
            v = v ushr 7
        }
        for (i in stack.indices.reversed()) out.write(stack[i])
    }

    /**
     * Null-terminated text string. A first byte >= 0x80 gets a 0x7F quote in front so it is
     * not taken for a token.
     */
    private fun text(out: ByteArrayOutputStream, s: String) {
        val bytes = s.toByteArray(Charsets.UTF_8)
        if (bytes.isNotEmpty() && bytes[0].toInt() and 0xFF >= 0x80) out.write(0x7F)
        out.write(bytes)
        out.write(0)
    }

    // ---- encoding: m-send.req -------------------------------------------------------------

    fun encodeSendReq(to: List<String>, parts: List<MmsPart>): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(0x8C); out.write(0x80)                 // mms-message-type = send-req
        out.write(0x98); text(out, "SA"+System.currentTimeMillis()) // transaction-id
        out.write(0x8D); out.write(0x92)                 // mms-version = 1.2

        out.write(0x89); out.write(0x01); out.write(0x81) // from = insert-address-token

        for (addr in to) {
            out.write(0x97)
            // Each recipient gets its own 0x97 field, and only digits and '+' survive, so "(555)
            // 123-4567" becomes "5551234567/TYPE=PLMN".
            text(out, addr.filter { it.isDigit() || it == '+' } + "/TYPE=PLMN")
        }

        out.write(0x8A); out.write(0x80)                 // message-class: personal
        out.write(0x8F); out.write(0x81)                 // priority: normal
        out.write(0x86); out.write(0x81)                 // delivery-report: no
        out.write(0x90); out.write(0x81)                 // read-report: no

        out.write(0x84)                                  // content-type (body follows)
        out.write(0xA3)                                  // application/vnd.wap.multipart.mixed

        // The body is a part count followed, for each part, by header length, data length, header
        // bytes and data bytes, which is the layout decodeRetrieve reads back.
        uintvar(out, parts.size)
        for (p in parts) {
            val hdr = ByteArrayOutputStream()
            // Only the media type before ';' is matched, so "image/jpeg; name=a" finds code 30.
            val ctCode = CONTENT_TYPES.entries.firstOrNull { it.value == p.type.substringBefore(';') }?.key
            if (p.isText()) {
                // text/plain; charset=utf-8
                hdr.write(0x03); hdr.write(0x83); hdr.write(0x81); hdr.write(0xEA)
            } else {
                // A known type becomes one byte, 0x80 or code, for example 0x9E for JPEG; anything
                // else is written as a text string.
                if (ctCode != null) hdr.write(0x80 or ctCode) else text(hdr, p.type)
            }
            hdr.write(0x8E); text(hdr, p.name)
            val h = hdr.toByteArray()
            uintvar(out, h.size)
            uintvar(out, p.data.size)
            out.write(h); out.write(p.data)
        }
        return out.toByteArray()
    }

    // ---- decoding: m-notification.ind -----------------------------------------------------

    /** -> (X-Mms-Content-Location, X-Mms-Transaction-ID) */
    fun contentLocation(notificationInd: ByteArray): Pair<String?, String?> {
        val r = Reader(notificationInd)
        var loc: String? = null
        var tid: String? = null
        try {
            while (r.pos < r.buf.size) {
                val b = r.byte(); r.pos++
                when (b) {
                    0x83 -> loc = r.text()
                    0x98 -> tid = r.text()
                    else -> r.skip()
                }
            }
        } catch (_: Exception) { /* tolerant: return what we found */ }
        // On malformed input the values found so far are returned, so either may be null.
        return loc to tid
    }

    // ---- decoding: m-retrieve.conf --------------------------------------------------------

    fun decodeRetrieve(pdu: ByteArray): MmsMessage? = try {
        val r = Reader(pdu)
        var from: String? = null
        val to = ArrayList<String>()
        // Stays at the current time in seconds when no 0x85 field appears.
        var date = System.currentTimeMillis() / 1000
        var tid: String? = null
        val parts = ArrayList<MmsPart>()
        while (r.pos < r.buf.size) {
            val b = r.byte(); r.pos++
            when (b) {
                0x89 -> {
                    val len = r.valueLen()
                    val end = r.pos + len
                    // The address is read only when the value starts with 0x80; pos then jumps to
                    // the field's end in every case, so other forms leave from null.
                    if (r.byte() == 0x80) { r.pos++; from = r.encoded() }   // address-present
                    r.pos = end
                }
                0x98 -> tid = r.text()
                0x85 -> date = r.longInt()
                0x82, 0x97 -> to.add(r.encoded())
                0x84 -> {
                    r.contentType()        // start type (ignored)
                    val n = r.uintvar()
                    repeat(n) {
                        val hLen = r.uintvar(); val dLen = r.uintvar()
                        // The part header runs from hStart to maxH.
                        val hStart = r.pos
                        val ct = r.contentType()
                        var name = "part${parts.size}"
                        val maxH = hStart + hLen
                        while (r.pos < maxH) {
                            val h = r.byte(); r.pos++
                            when (h) {
                                0x8E -> name = r.text()
                                else -> if (r.pos < maxH) r.skip()
                            }
                        }
                        // Resetting to maxH keeps the data aligned even if header parsing stopped
                        // short of or ran past the declared length.
                        r.pos = maxH
                        // Data is clipped at the buffer's end, while pos still advances by the
                        // full dLen.
                        val data = r.buf.copyOfRange(r.pos, minOf(r.buf.size, r.pos + dLen))
                        r.pos += dLen
                        parts.add(MmsPart(ct, name, data))
                    }
                    // the body is the last field
                    break
                }
                else -> r.skip()
            }
        }
        // Addresses are cut at "/TYPE", so "+15551234/TYPE=PLMN" becomes "+15551234".
        MmsMessage(from?.substringBefore("/TYPE"), to.map { it.substringBefore("/TYPE") }, date, parts, tid)
    } catch (e: Exception) {
        // Any exception discards everything parsed so far, unlike contentLocation, which returns
        // partial results.
        null
    }

    // ---- WSP byte cursor --------------------------------------------------------------------

    private class Reader(val buf: ByteArray) {
        var pos = 0
        fun byte() = buf[pos].toInt() and 0xFF

        /**
         * Reads big-endian 7-bit groups until a byte with the top bit clear, so 0x82 0x2C yields
         * 300; reaching the buffer end returns what was gathered.
         */
        fun uintvar(): Int {
            var v = 0
            while (pos < buf.size) {
                val b = byte(); pos++
                v = (v shl 7) or (b and 0x7F)
                if (b and 0x80 == 0) break
            }
            return v
        }

        fun text(): String {
            // A 0x7F quote is skipped; the string runs to the 0 byte or the buffer end, and pos
            // ends one past the terminator.
            if (byte() == 0x7F) pos++            // Text-string marker
            val s = pos
            while (pos < buf.size && buf[pos] != 0.toByte()) pos++
            val str = String(buf, s, pos - s, Charsets.UTF_8)
            pos++
            return str
        }

        fun valueLen(): Int {
            val b = byte()
            return when {
                // A byte up to 30 is itself the length; any other byte is stepped over and a
                // uintvar length follows.
                b <= 30 -> { pos++; b }
                else -> { pos++; uintvar() }
            }
        }

        fun skip() {
            val b = byte()
            // A first byte of 0 to 30 spans that many bytes plus itself, 31 introduces a uintvar
            // length, 32 to 127 start a text string, and 128 and up are one-byte values.
            when {
                b <= 30 -> pos += 1 + b
                b == 31 -> { pos++; val len = uintvar(); pos += len }
                b < 128 -> text()
                else -> pos++
            }
        }

        fun longInt(): Long {
            // The first byte counts the bytes that follow, read big-endian, so 02 01 00 gives 256.
            val n = byte(); pos++
            var v = 0L
            repeat(n) { v = (v shl 8) or byte().toLong(); pos++ }
            return v
        }

        fun encoded(): String {
            // The length-prefixed form skips one charset byte, reads the text, then jumps to the
            // field's end; otherwise the value is plain text.
            if (byte() <= 31) {
                val len = valueLen(); val start = pos
                pos = start + 1                    // skip the charset octet
                val s = text(); pos = start + len
                return s
            }
            return text()
        }

        fun contentType(): String {
            // Takes a one-byte code, a length-prefixed value whose first item is a code or text
            // with any parameters skipped by jumping to end, or plain text; unknown codes become
            // application/octet-stream.
            val b = byte()
            return when {
                b >= 128 -> { pos++;
                    CONTENT_TYPES[b and 0x7F] ?: "application/octet-stream" }
                b <= 31 -> { val len = valueLen(); val end = pos + len
                    val inner = byte()
                    val s = if (inner >= 128) { pos++; CONTENT_TYPES[inner and 0x7F] ?: "application/octet-stream" }
                            else text()
                    pos = end
                    s }
                else -> text()
            }
        }
    }
}
