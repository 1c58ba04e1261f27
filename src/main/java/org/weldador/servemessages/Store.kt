/*
 * Wraps the Android Telephony and Contacts content providers so the app can list conversations,
 * load a thread's messages, resolve contact names and photos, send SMS and MMS, and post message
 * notifications. Reads query provider URIs directly and build Convo and Msg lists. Provider writes
 * (marking read, mirroring outgoing SMS, persisting MMS) are gated on isDefault, because only the
 * default SMS app may write there. Sending splits SMS into parts with one broadcast PendingIntent
 * each, while MMS is encoded to a PDU file in the cache and handed to the platform by URI. Every
 * write or send ends by incrementing Bus.version.
 */
package org.weldador.servemessages

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.BaseColumns
import android.provider.ContactsContract
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionManager

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider

import java.io.ByteArrayOutputStream
import java.io.File

/** Direct SMS/MMS provider access, sending and notifications. */
object Store {
    /**
     * Cache from raw number to contact result, shared by all callers and guarded by synchronizing
     * on itself. Entries are never removed here, so contact edits are not seen until the process
     * restarts.
     */
    private val nameCache = HashMap<String, Pair<String, String?>?>()

    /**
     * True only when this package is the system's chosen SMS app; every provider write below
     * checks this first.
     */
    fun isDefault(ctx: Context) =
        Telephony.Sms.getDefaultSmsPackage(ctx) == ctx.packageName

    // -- contacts --

    /** (display name, thumbnail photo URI) for a number, or null. */
    fun contact(ctx: Context, number: String): Pair<String, String?>? = synchronized(nameCache) {
        // A lookup that finds no contact, or that throws, stores null, and getOrPut treats a null
        // value as absent, so unknown numbers are queried again on every call.
        nameCache.getOrPut(number) {
            try {
                // The number is URI-encoded and appended to the phone-lookup filter URI, so the
                // provider matches it in any formatting; only the first matching row is used.
                val uri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number),
                )
                ctx.contentResolver.query(
                    uri,
                    arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME,
                            ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI),
                    null, null, null,
                )?.use { c ->
                    if (c.moveToFirst()) c.getString(0) to c.getString(1) else null
                }
            } catch (_: Exception) { null }
        }
    }

    /**
     * Falls back to fmt when there is no contact, so a caller always gets a displayable string.
     */
    fun name(ctx: Context, n: String): String = contact(ctx, n)?.first ?: fmt(n)

    /** Decoded image for a contacts-provider photo URI, or null. */
    fun photo(ctx: Context, uri: String?): ImageBitmap? {
        // A null URI, an unopenable stream or an undecodable image all give null rather than
        // throwing.
        uri ?: return null
        return try {
            ctx.contentResolver.openInputStream(Uri.parse(uri))?.use {
                BitmapFactory.decodeStream(it)?.asImageBitmap()
            }
        } catch (_: Exception) { null }
    }

    // -- queries --

    fun conversations(ctx: Context): List<Convo> {
        val cr = ctx.contentResolver
        return try {
            // Maps canonical address ids to numbers, because thread rows store recipients only as
            // ids; a null address becomes an empty string and is filtered out later.
            val addrs = HashMap<Long, String>()
            cr.query(
                Uri.parse("content://mms-sms/canonical-addresses"),
                arrayOf(BaseColumns._ID, "address"), null, null, null,
            )?.use { c -> while (c.moveToNext()) addrs[c.getLong(0)] = c.getString(1) ?: "" }

            // Unread counts per thread, summed from SMS in the inbox (type 1) and MMS in the inbox
            // (msg_box 1). A thread with two unread SMS and one unread MMS ends up with 3.
            val unread = HashMap<Long, Int>()
            cr.query(Telephony.Sms.CONTENT_URI, arrayOf("thread_id"),
                "read=0 AND type=1", null, null)?.use { c ->
                while (c.moveToNext()) unread.merge(c.getLong(0), 1, Int::plus)
            }
            cr.query(Telephony.Mms.CONTENT_URI, arrayOf("thread_id"),
                "read=0 AND msg_box=1", null, null)?.use { c ->
                while (c.moveToNext()) unread.merge(c.getLong(0), 1, Int::plus)
            }

            val out = mutableListOf<Convo>()
            // Threads come newest first by date, and that order is kept in the returned list.
            cr.query(Uri.parse("content://mms-sms/conversations?simple=true"), arrayOf(
                BaseColumns._ID, Telephony.Threads.DATE, Telephony.Threads.RECIPIENT_IDS,
                Telephony.Threads.SNIPPET, Telephony.Threads.MESSAGE_COUNT,
            ), null, null, "${Telephony.Threads.DATE} DESC")?.use { c ->
                while (c.moveToNext()) {
                    if (c.getInt(4) == 0) continue // skip empty threads
                    // RECIPIENT_IDS is a space-separated id list; for example "3 7" resolves
                    // through addrs to two numbers, which marks the Convo as a group because
                    // r.size > 1. Ids that do not parse or are missing from addrs are dropped.
                    val r = (c.getString(2) ?: "").split(" ")
                        .mapNotNull { it.toLongOrNull() }.mapNotNull { addrs[it] }
                        .filter { it.isNotBlank() }
                    val tid = c.getLong(0)
                    // A blank or null snippet is shown as "Picture message".
                    out += Convo(tid, r,
                        c.getString(3)?.takeIf { it.isNotBlank() } ?: "Picture message",
                        c.getLong(1), unread[tid] ?: 0, r.size > 1)
                }
            }
            // Any exception in any of the queries discards everything and returns an empty list.
            out
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Merges a thread's SMS and MMS rows into one list ordered by date in milliseconds. SMS rows
     * carry no attachments and no sender; MMS rows carry media attachments and, when incoming, the
     * sender address.
     */
    fun messages(ctx: Context, thread: Long): List<Msg> {
        val cr = ctx.contentResolver
        val out = mutableListOf<Msg>()
        try {
            cr.query(
                Telephony.Sms.CONTENT_URI,
                arrayOf(BaseColumns._ID, Telephony.Sms.BODY, Telephony.Sms.DATE,
                    Telephony.Sms.TYPE, Telephony.Sms.STATUS),
                "${Telephony.Sms.THREAD_ID}=?", arrayOf(thread.toString()),
                "${Telephony.Sms.DATE} ASC",
            )?.use { c ->
                while (c.moveToNext()) {
                    val type = c.getInt(3)
                    // Sent SMS count as "Delivered" only when the status column reports
                    // completion; inbox and other types get an empty status.
                    val status = when {
                        type == Telephony.Sms.MESSAGE_TYPE_FAILED -> "Failed"
                        type == Telephony.Sms.MESSAGE_TYPE_OUTBOX ||
                            type == Telephony.Sms.MESSAGE_TYPE_QUEUED -> "Sending"
                        type == Telephony.Sms.MESSAGE_TYPE_SENT ->
                            if (c.getInt(4) == Telephony.Sms.STATUS_COMPLETE) "Delivered" else "Sent"
                        else -> ""
                    }
                    out += Msg(c.getLong(0), false, type == Telephony.Sms.MESSAGE_TYPE_INBOX,
                        c.getString(1) ?: "", c.getLong(2), status, emptyList(), null)
                }
            }
            cr.query(
                Telephony.Mms.CONTENT_URI,
                arrayOf(BaseColumns._ID, Telephony.Mms.DATE, Telephony.Mms.MESSAGE_BOX),
                "${Telephony.Mms.THREAD_ID}=?", arrayOf(thread.toString()),
                "${Telephony.Mms.DATE} ASC",
            )?.use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(0)
                    val box = c.getInt(2)
                    var body = ""
                    val atts = mutableListOf<Pair<String, Uri>>()
                    // Each MMS needs a second query for its parts: text/plain parts are
                    // concatenated into the body, image and video parts become attachments
                    // addressed by their part URI, and any other content type is ignored.
                    cr.query(Uri.parse("content://mms/part"),
                        arrayOf(BaseColumns._ID, "ct", Telephony.Mms.Part.TEXT),
                        "${Telephony.Mms.Part.MSG_ID}=?", arrayOf(id.toString()), null,
                    )?.use { p -> while (p.moveToNext()) {
                        val ct = p.getString(1) ?: ""
                        when {
                            ct == "text/plain" -> body += p.getString(2) ?: ""
                            ct.startsWith("image/") || ct.startsWith("video/") ->
                                atts += ct to Uri.parse("content://mms/part/${p.getLong(0)}")
                        }
                    } }
                    // The sender is looked up only for inbox messages (box 1), using address type
                    // 137, which is the same type persistMms writes for an incoming sender.
                    val from = if (box == Telephony.Mms.MESSAGE_BOX_INBOX) cr.query(
                        Uri.parse("content://mms/$id/addr"), arrayOf(Telephony.Mms.Addr.ADDRESS),
                        "${Telephony.Mms.Addr.TYPE}=137", null, null,
                    )?.use { a -> if (a.moveToFirst()) a.getString(0) else null } else null
                    val status = when (box) {
                        Telephony.Mms.MESSAGE_BOX_SENT -> "Sent"
                        Telephony.Mms.MESSAGE_BOX_OUTBOX -> "Sending"
                        Telephony.Mms.MESSAGE_BOX_FAILED -> "Failed"
                        else -> ""
                    }
                    // MMS dates are stored in seconds, as persistMms writes them, so they are
                    // scaled by 1000 to sort with SMS dates in milliseconds.
                    out += Msg(id, true, box == Telephony.Mms.MESSAGE_BOX_INBOX, body, c.getLong(1) * 1000, status, atts, from)
                }
            }
        } catch (_: Exception) { }
        return out.sortedBy { it.date }
    }

    /**
     * Sets both read and seen on the thread's unread SMS and MMS rows; it does nothing unless the
     * app is the default SMS app.
     */
    fun markRead(ctx: Context, thread: Long) {
        if (!isDefault(ctx)) return
        try {
            val v = ContentValues().apply { put("read", 1); put("seen", 1) }
            val n = ctx.contentResolver.update(Telephony.Sms.CONTENT_URI, v,
                "${Telephony.Sms.THREAD_ID}=? AND read=0", arrayOf(thread.toString())) +
            ctx.contentResolver.update(Telephony.Mms.CONTENT_URI, v,
                "${Telephony.Mms.THREAD_ID}=? AND read=0", arrayOf(thread.toString()))
            // only a change bumps, or the chat that reloads on each bump would loop
            if (n > 0) Bus.version.value++
        } catch (_: Exception) { }
    }

    // -- sending --

    /** Active SIMs: subscription id + display name. */
    fun subs(ctx: Context): List<Pair<Int, String>> = try {
        // Each SIM is labelled with its display name, or else "SIM n" using the 1-based slot. A
        // SecurityException from the subscription query gives an empty list.
        ctx.getSystemService(SubscriptionManager::class.java).activeSubscriptionInfoList
            ?.map { it.subscriptionId to (it.displayName?.toString() ?: "SIM ${it.simSlotIndex + 1}") }
            ?: emptyList()
    } catch (_: SecurityException) { emptyList() }

    /**
     * A negative sub means "use the default SMS subscription". API 31 and later obtain the manager
     * through the system service, and older versions use the deprecated static factory.
     */
    private fun sms(ctx: Context, sub: Int): SmsManager {
        val id = if (sub >= 0) sub else SmsManager.getDefaultSmsSubscriptionId()
        return if (Build.VERSION.SDK_INT >= 31)
            ctx.getSystemService(SmsManager::class.java).createForSubscriptionId(id)
        else @Suppress("DEPRECATION") SmsManager.getSmsManagerForSubscriptionId(id)
    }

    /**
     * When the app is default, the message is first inserted as an outbox row, and that row's URI
     * is passed to the send callbacks; otherwise row is null.
     */
    fun sendSms(ctx: Context, to: String, body: String, sub: Int = -1) {
        // Write to the provider first when this is the default app.
        val row = if (isDefault(ctx)) try {
            ctx.contentResolver.insert(Telephony.Sms.Outbox.CONTENT_URI, ContentValues().apply {
                put(Telephony.Sms.ADDRESS, to)
                put(Telephony.Sms.BODY, body)
                put(Telephony.Sms.DATE, System.currentTimeMillis())
                put(Telephony.Sms.READ, 1)
                put(Telephony.Sms.SEEN, 1)
                put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_OUTBOX)
                if (sub >= 0) put("sub_id", sub)
            })
        } catch (_: Exception) { null } else null

        val mgr = sms(ctx, sub)
        val parts = mgr.divideMessage(body)
        val sentIntents = ArrayList<PendingIntent>()
        // One sent PendingIntent per part. The request code adds the part index to a time-derived
        // base so the parts of one send get distinct intents. Only the final part carries
        // last=true, so for a three-part text only the third callback is marked last.
        parts.forEachIndexed { i, _ ->
            sentIntents += PendingIntent.getBroadcast(ctx,
                (System.nanoTime() % 100000).toInt() + i,
                Intent(ctx, SentReceiver::class.java)
                    .putExtra("row", row?.toString())
                    .putExtra("last", i == parts.size - 1),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        mgr.sendMultipartTextMessage(to, null, parts, sentIntents, null)
        Bus.version.value++
    }

    /**
     * Sends an MMS by handing an encoded PDU to the platform.
     * Non-GIF images are re-encoded as JPEG; other files are sent as-is.
     * Returns false if a file can't be read, is too large, or there is nothing to send.
     */
    fun sendMms(ctx: Context, to: List<String>, text: String,
                files: List<Pair<Uri, String>>, sub: Int = -1): Boolean {
        // Non-GIF images go through shrink, and a photo that cannot be shrunk is skipped without
        // failing the send. Other files are read whole, and an unreadable file or one over
        // 1,000,000 bytes makes the call return false.
        val parts = mutableListOf<MmsPart>()
        files.forEachIndexed { i, (uri, type) ->
            if (type.startsWith("image/") && type != "image/gif") {
                // Re-encode photos as a smaller JPEG.
                val jpg = shrink(ctx, uri) ?: return@forEachIndexed
                parts += MmsPart("image/jpeg", "image$i.jpg", jpg)
            } else {
                val data = try { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
                    catch (_: Exception) { return false } ?: return false
                if (data.size > 1_000_000) return false
                val name = if (type.startsWith("video")) "video$i.mp4" else "file$i"
                parts += MmsPart(type, name, data)
            }
        }
        // The text part, if any, is added after all file parts.
        if (text.isNotBlank())
            parts += MmsPart("text/plain", "text.txt", text.toByteArray())
        if (parts.isEmpty()) return false

        // The PDU is written under cacheDir/mms and exposed through the "<package>.mms"
        // FileProvider authority, so the platform reads it by content URI.
        val dir = File(ctx.cacheDir, "mms").apply { mkdirs() }
        val pdu = File(dir, "send-${System.currentTimeMillis()}.pdu")
        pdu.writeBytes(Pdu.encodeSendReq(to, parts))
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.mms", pdu)
        grant(ctx, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // If we're the default app, mirror it into the provider as outbox.
        val row = if (isDefault(ctx)) persistMms(ctx, null, to,
            System.currentTimeMillis() / 1000, parts, Telephony.Mms.MESSAGE_BOX_OUTBOX, null) else null

        // The callback carries the outbox row (null when not default) and the PDU file path.
        val sent = PendingIntent.getBroadcast(ctx, (System.nanoTime() % 100000).toInt(),
            Intent(ctx, MmsSentReceiver::class.java)
                .putExtra("row", row?.toString())
                .putExtra("file", pdu.absolutePath),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        sms(ctx, sub).sendMultimediaMessage(ctx, uri, null, null, sent)
        Bus.version.value++
        return true
    }

    fun grant(ctx: Context, uri: Uri, flag: Int) {
        // Grants go to the phone and MMS service packages that read the PDU URI; a package that
        // rejects the grant is skipped.
        listOf("com.android.phone", "com.android.mms.service").forEach {
            try { ctx.grantUriPermission(it, uri, flag) } catch (_: Exception) { }
        }
    }

    /** Scales a photo down and re-encodes as JPEG, targeting ~900KB. */
    fun shrink(ctx: Context, u: Uri): ByteArray? {
        // The first decode reads only the bounds. The sample size then doubles until both sides
        // are at most 1600, so a 4000×3000 photo gets s=4 and decodes at 1000×750.
        try {
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            ctx.contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it, null, o) }
            var s = 1
            while (o.outWidth / s > 1600 || o.outHeight / s > 1600) s *= 2
            val bmp = ctx.contentResolver.openInputStream(u)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = s })
            } ?: return null
            var q = 85
            var b: ByteArray
            // JPEG quality starts at 85 and drops by 15 per pass (85, 70, 55, 40, 25), stopping
            // once the output is 900,000 bytes or less, or quality falls to 20 or below. The last
            // attempt is returned even if it is still larger.
            do {
                val os = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.JPEG, q, os)
                b = os.toByteArray()
                q -= 15
            } while (b.size > 900_000 && q > 20)
            return b
        } catch (_: Exception) { return null }
    }

    /** Writes an MMS into the Telephony provider. `from` null = an outgoing message. */
    fun persistMms(ctx: Context, from: String?, to: List<String>, dateSec: Long,
                   parts: List<MmsPart>, box: Int, trId: String?): Uri? {
        // Returns the new MMS row URI, or null on any exception. Rows inserted before an exception
        // stay in the provider.
        val cr = ctx.contentResolver
        return try {
            // The sender comes first, blanks and the "insert-address-token" placeholder are
            // removed, and duplicates collapse in the set before the thread id is resolved.
            val recips = (listOfNotNull(from) + to).filter { it.isNotBlank() && it != "insert-address-token" }.toSet()
            val thread = Telephony.Threads.getOrCreateThreadId(ctx, recips)
            val msg = cr.insert(Telephony.Mms.CONTENT_URI, ContentValues().apply {
                put(Telephony.Mms.THREAD_ID, thread)
                put(Telephony.Mms.DATE, dateSec)
                put(Telephony.Mms.DATE_SENT, dateSec)
                put(Telephony.Mms.MESSAGE_BOX, box)
                // Inbox messages (box 1) are stored unread and unseen; every other box is stored
                // as already read.
                put(Telephony.Mms.READ, if (box == Telephony.Mms.MESSAGE_BOX_INBOX) 0 else 1)
                put(Telephony.Mms.SEEN, if (box == Telephony.Mms.MESSAGE_BOX_INBOX) 0 else 1)
                put(Telephony.Mms.MESSAGE_TYPE, if (box == Telephony.Mms.MESSAGE_BOX_INBOX) 132 else 128)
                put("v", 18)
                put(Telephony.Mms.CONTENT_TYPE, "application/vnd.wap.multipart.related")
                if (trId != null) put("tr_id", trId)
            }) ?: throw Exception()
            // The new row's id is the last segment of the returned URI, and every part and address
            // row is linked to it.
            val mid = msg.lastPathSegment
            parts.forEach { p ->
                val part = cr.insert(Uri.parse("content://mms/$mid/part"), ContentValues().apply {
                    put("mid", mid)
                    // Parameters after ';' are dropped, so "text/plain; charset=utf-8" is stored
                    // as "text/plain".
                    put(Telephony.Mms.Part.CONTENT_TYPE, p.type.substringBefore(';'))
                    put(Telephony.Mms.Part.CONTENT_LOCATION, p.name)
                    put(Telephony.Mms.Part.NAME, p.name)
                    if (p.isText()) {
                        put(Telephony.Mms.Part.CHARSET, 106)
                        put(Telephony.Mms.Part.TEXT, String(p.data))
                    }
                })
                // Text parts keep their content in the text column. Other parts are written as
                // bytes into the part row's own stream, which happens only if the part insert
                // returned a URI.
                if (!p.isText() && part != null)
                    cr.openOutputStream(part)?.use { it.write(p.data) }
            }
            // addresses: sender (if incoming) + recipients
            if (from != null) cr.insert(Uri.parse("content://mms/$mid/addr"), ContentValues().apply {
                put(Telephony.Mms.Addr.ADDRESS, from)
                put(Telephony.Mms.Addr.TYPE, 137)
                put(Telephony.Mms.Addr.CHARSET, 106)
            })
            to.forEach { n -> cr.insert(Uri.parse("content://mms/$mid/addr"), ContentValues().apply {
                put(Telephony.Mms.Addr.ADDRESS, n)
                put(Telephony.Mms.Addr.TYPE, 151)
                put(Telephony.Mms.Addr.CHARSET, 106)
            }) }
            Bus.version.value++
            msg
        } catch (_: Exception) { null }
    }

    // -- notifications --

    fun notify(ctx: Context, from: String, text: String) {
        // Creates the channel on every call before posting, so the "messages" channel exists
        // however notify is reached.
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(
            "messages", "Messages", NotificationManager.IMPORTANCE_HIGH))
        // The sender's hashCode is both the PendingIntent request code and the notification id. A
        // new message from the same number therefore replaces the earlier notification and updates
        // its intent.
        val pi = PendingIntent.getActivity(ctx, from.hashCode(),
            Intent(ctx, MainActivity::class.java)
                .putExtra("address", from).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(ctx, "messages")
            .setSmallIcon(R.drawable.ic_stat_msg)
            .setContentTitle(name(ctx, from))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // A SecurityException when posting is swallowed, so the notification is simply not shown.
        try { nm.notify(from.hashCode(), n) } catch (_: SecurityException) { }
    }

    /**
     * Formats a 10-digit number, or an 11-digit one with a leading 1, as "(AAA) BBB-CCCC". For
     * example, "+1 555 123 4567" gives digits 15551234567, then 5551234567 after dropping the 1,
     * then "(555) 123-4567". Any other length, or input containing letters, is returned unchanged.
     */
    fun fmt(n: String): String {
        var d = n.filter { it.isDigit() }
        if (d.length == 11 && d.startsWith("1")) d = d.drop(1)
        if (d.length == 10) {
            if (n.any { it.isLetter() }) return n // contains letters, keep as-is
            return "(${d.substring(0, 3)}) ${d.substring(3, 6)}-${d.substring(6)}"
        }
        return n
    }
}
