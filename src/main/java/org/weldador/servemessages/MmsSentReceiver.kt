package org.weldador.servemessages

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import java.io.File

/** Clean up the send temp PDU once the platform sender is done with it. */
class MmsSentReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // The temp file is deleted first, so it goes even when no row extra is present.
        intent.getStringExtra("file")?.let { File(it).delete() }
        // Mark the outgoing row as sent or failed according to the result code.
        val row = intent.getStringExtra("row") ?: return
        try {
            // Any result other than RESULT_OK marks the message failed.
            val st = if (resultCode == Activity.RESULT_OK) Telephony.Mms.MESSAGE_BOX_SENT
                     else Telephony.Mms.MESSAGE_BOX_FAILED
            ctx.contentResolver.update(Uri.parse(row), ContentValues().apply {
                put(Telephony.Mms.MESSAGE_BOX, st)
            }, null, null)
        } catch (_: Exception) {}
        // Bumped even if the update threw, so observers always reload.
        Bus.version.value = Bus.version.value + 1
    }
}
