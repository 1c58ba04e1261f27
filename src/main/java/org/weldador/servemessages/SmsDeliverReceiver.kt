/*
 * Handles an incoming SMS broadcast by joining all segments into one body, inserting it as an
 * unread inbox row, then bumping Bus.version so observers refresh and posting a notification
 * through Store.
 */
package org.weldador.servemessages

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.Telephony

/** Stores an incoming SMS in the inbox and posts a notification. */
class SmsDeliverReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        if (msgs.isEmpty()) return
        // The sender comes from the first segment, display address preferred; if both are null
        // nothing is stored or notified.
        val from = msgs[0].displayOriginatingAddress ?: msgs[0].originatingAddress ?: return
        val body = msgs.joinToString("") { it.displayMessageBody ?: "" }
        try {
            ctx.contentResolver.insert(Telephony.Sms.Inbox.CONTENT_URI, ContentValues().apply {
                put(Telephony.Sms.ADDRESS, from)
                put(Telephony.Sms.BODY, body)
                // DATE is the local receipt time, while DATE_SENT is the first segment's own
                // timestamp.
                put(Telephony.Sms.DATE, System.currentTimeMillis())
                put(Telephony.Sms.DATE_SENT, msgs[0].timestampMillis)
                put(Telephony.Sms.READ, 0); put(Telephony.Sms.SEEN, 0)
                put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX)
                // Stored as -1 when the intent carries no subscription extra.
                put(Telephony.Sms.SUBSCRIPTION_ID, intent.getIntExtra("subscription", -1))
            })
        } catch (_: Exception) {}
        // Runs even when the insert failed, since that exception is swallowed above.
        Bus.version.value = Bus.version.value + 1
        Store.notify(ctx, from, body)
    }
}
