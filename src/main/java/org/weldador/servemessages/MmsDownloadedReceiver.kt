/*
 * Handles the broadcast sent when a platform MMS download finishes: reads and deletes the PDU file
 * named in the "file" extra, then, only on RESULT_OK with non-empty bytes, decodes it, stores it
 * in the inbox with the "tr" extra and posts a notification.
 */
package org.weldador.servemessages

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import java.io.File

/** Runs after SmsManager.downloadMultimediaMessage finishes saving the PDU file. */
class MmsDownloadedReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val path = intent.getStringExtra("file") ?: return
        val f = File(path)
        val bytes = try { f.readBytes() } catch (e: Exception) { byteArrayOf() }
        // Deletion runs before any check, so the file is removed even when the download failed.
        f.delete()
        // A failed download or read leaves nothing to store or notify.
        if (resultCode != Activity.RESULT_OK || bytes.isEmpty()) return
        val m = Pdu.decodeRetrieve(bytes) ?: return

        Store.persistMms(
            ctx, m.from, m.to, m.dateSec, m.parts,
            Telephony.Mms.MESSAGE_BOX_INBOX, intent.getStringExtra("tr")
        )
        val text = m.parts.firstOrNull { it.isText() }
            ?.let { String(it.data) } ?: "Picture message"
        Store.notify(ctx, m.from ?: "Unknown", text)
    }
}
