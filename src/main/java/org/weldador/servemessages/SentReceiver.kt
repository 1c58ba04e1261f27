package org.weldador.servemessages

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Telephony

/**
 * Marks an outgoing row as sent or failed once the send result arrives.
 */
class SentReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Without a row Uri there is nothing to update.
        val row = intent.getStringExtra("row") ?: return
        // a failed part marks the row at once; a successful one only when it is the last part, and
        // never over a failed part
        val last = intent.getBooleanExtra("last", true)
        if (last || resultCode != Activity.RESULT_OK) {
            try {
                ctx.contentResolver.update(Uri.parse(row),
                    ContentValues().apply {
                        put(Telephony.Sms.TYPE, if (resultCode == Activity.RESULT_OK)
                            Telephony.Sms.MESSAGE_TYPE_SENT else Telephony.Sms.MESSAGE_TYPE_FAILED)
                    }, "${Telephony.Sms.TYPE} != ?", arrayOf(Telephony.Sms.MESSAGE_TYPE_FAILED.toString()))
            } catch (_: Exception) {}
            // Bumped even when the update threw, so observers refresh either way.
            Bus.version.value = Bus.version.value + 1
        }
    }
}
