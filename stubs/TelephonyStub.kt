/*
 * Stand-in for the phone's Telephony provider (authorities sms, mms, mms-sms), a device part that
 * Robolectric lacks. Kept in SQLite and answering only what the app asks: sms rows, mms rows with
 * their parts (media bytes in files) and addresses, threads per set of recipients, canonical
 * addresses, and the conversations list computed from the messages.
 */
package org.weldador.servemessages

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.Telephony
import java.io.File

class TelephonyStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(d: SQLiteDatabase) = listOf(
                "sms(_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT, date INTEGER, date_sent INTEGER," +
                    " read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, type INTEGER, status INTEGER DEFAULT -1, sub_id INTEGER)",
                "pdu(_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, date_sent INTEGER, msg_box INTEGER," +
                    " read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, m_type INTEGER, v INTEGER, ct_t TEXT, tr_id TEXT)",
                "part(_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, cl TEXT, name TEXT, chset INTEGER, text TEXT)",
                "addr(_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER, charset INTEGER)",
                "canonical_addresses(_id INTEGER PRIMARY KEY, address TEXT)",
                "threads(_id INTEGER PRIMARY KEY, recipient_ids TEXT)",
            ).forEach { d.execSQL("CREATE TABLE $it") }
            override fun onUpgrade(d: SQLiteDatabase, o: Int, n: Int) {}
        }.writableDatabase
        return true
    }

    // a number is matched on its last 10 digits, as a phone matches a caller; other addresses whole
    private fun same(a: String, b: String) =
        if (a.any { it.isLetter() } || b.any { it.isLetter() }) a.equals(b, true)
        else a.filter { it.isDigit() }.takeLast(10) == b.filter { it.isDigit() }.takeLast(10)

    private fun canonical(address: String): Long {
        db.query("canonical_addresses", null, null, null, null, null, null).use { c ->
            while (c.moveToNext()) if (same(c.getString(1), address)) return c.getLong(0)
        }
        return db.insert("canonical_addresses", null, ContentValues().apply { put("address", address) })
    }

    /** The thread of exactly these recipients, made when new. */
    fun thread(recipients: Collection<String>): Long {
        val ids = recipients.map { canonical(it) }.distinct().sorted().joinToString(" ")
        db.query("threads", arrayOf("_id"), "recipient_ids=?", arrayOf(ids), null, null, null).use {
            if (it.moveToFirst()) return it.getLong(0)
        }
        return db.insert("threads", null, ContentValues().apply { put("recipient_ids", ids) })
    }

    // every message of every thread, dates in ms, mms text from its parts
    private val all = "(SELECT thread_id, date, body FROM sms UNION ALL SELECT thread_id, date * 1000, " +
        "(SELECT group_concat(text, '') FROM part WHERE mid = pdu._id AND ct = 'text/plain') FROM pdu)"
    private val conversations = "(SELECT t._id, MAX(m.date) AS date, t.recipient_ids, m.body AS snippet, " +
        "COUNT(m.date) AS message_count FROM threads t LEFT JOIN $all m ON m.thread_id = t._id GROUP BY t._id)"

    private fun where(uri: Uri, sel: String?, col: String = "_id"): Pair<String?, Array<String>?> {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return sel to null
        return (if (sel == null) "$col=?" else "$col=? AND ($sel)") to arrayOf(id.toString())
    }

    private fun args(a: Array<String>?, b: Array<String>?) = if (a == null) b else if (b == null) a else a + b

    override fun query(uri: Uri, proj: Array<String>?, sel: String?, args: Array<String>?, sort: String?): Cursor? {
        val s = uri.pathSegments
        if (uri.authority == "mms-sms") return when (s.firstOrNull()) {
            "threadID" -> android.database.MatrixCursor(arrayOf("_id")).apply {
                addRow(arrayOf(thread(uri.getQueryParameters("recipient"))))
            }
            "canonical-addresses" -> db.query("canonical_addresses", proj, sel, args, null, null, sort)
            "conversations" -> db.query(conversations, proj, sel, args, null, null, sort)
            else -> null
        }
        val (table, w) = when {
            uri.authority == "sms" -> "sms" to where(uri, sel)
            s.size >= 2 && s[1] == "addr" -> "addr" to ("msg_id=?" + (sel?.let { " AND ($it)" } ?: "") to arrayOf(s[0]))
            s.firstOrNull() == "part" -> "part" to where(uri, sel)
            else -> "pdu" to where(uri, sel)
        }
        return db.query(table, proj, w.first, args(w.second, args), null, null, sort)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val v = ContentValues(values ?: ContentValues())
        val s = uri.pathSegments
        if (uri.authority == "sms") {
            val box = mapOf("inbox" to 1, "sent" to 2, "draft" to 3, "outbox" to 4, "failed" to 5, "queued" to 6)
            box[s.firstOrNull()]?.let { v.put("type", it) } // a folder sets the type, as on a phone
            if (!v.containsKey("thread_id")) v.put("thread_id", thread(listOf(v.getAsString("address"))))
            if (!v.containsKey("status")) v.put("status", -1)
            // A row inserted without date keeps date empty here, unlike the Android SMS provider,
            // which fills in the current time.
            return ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, db.insert("sms", null, v))
        }
        return when {
            s.size == 2 && s[1] == "part" -> {
                if (!v.containsKey("mid")) v.put("mid", s[0])
                Uri.parse("content://mms/part/${db.insert("part", null, v)}")
            }
            s.size == 2 && s[1] == "addr" -> {
                v.put("msg_id", s[0])
                Uri.parse("content://mms/${s[0]}/addr/${db.insert("addr", null, v)}")
            }
            s.isEmpty() || s[0] in listOf("inbox", "sent", "outbox") ->
                ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, db.insert("pdu", null, v))
            else -> null
        }
    }

    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?): Int {
        val (w, a) = where(uri, sel)
        return db.update(if (uri.authority == "sms") "sms" else "pdu", values, w, args(a, args))
    }

    /**
     * Nothing is removed for any URI, whereas the Android providers delete the matching rows and
     * return their count.
     */
    override fun delete(uri: Uri, sel: String?, args: Array<String>?) = 0 // the app deletes nothing

    override fun getType(uri: Uri): String? = if (uri.pathSegments.firstOrNull() != "part") null else
        db.query("part", arrayOf("ct"), "_id=?", arrayOf(uri.lastPathSegment), null, null, null)
            .use { if (it.moveToFirst()) it.getString(0) else null }

    /** A part's media bytes, kept in a file of their own. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val f = File(context!!.filesDir, "parts/${uri.lastPathSegment}").apply { parentFile!!.mkdirs() }
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode))
    }
}
