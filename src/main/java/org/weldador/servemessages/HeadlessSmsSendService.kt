package org.weldador.servemessages

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Sends the EXTRA_TEXT body as an SMS to every recipient in the intent's
 * data URI, without showing any UI.
 */
class HeadlessSmsSendService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Splits on commas or semicolons and drops blanks, so null data means no recipients.
        val to = intent?.data?.schemeSpecificPart?.split(",", ";")
            ?.map { it.trim() }?.filter { it.isNotBlank() }.orEmpty()
        val msg = intent?.getStringExtra(Intent.EXTRA_TEXT) ?: ""
        if (msg.isNotBlank()) to.forEach { Store.sendSms(this, it, msg) }
        stopSelf(startId)
        // Not sticky, so a killed service is not restarted.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
