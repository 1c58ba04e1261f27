/*
 * Starts the platform download of an MMS push: takes the content URL and trId from the "data" PDU,
 * creates an empty cache file under mms, exposes it as a FileProvider URI with write access
 * granted through Store.grant, and asks the subscription's SmsManager to download into it.
 * Completion reaches MmsDownloadedReceiver through a PendingIntent carrying the file path and
 * trId.
 */
package org.weldador.servemessages

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.SmsManager
import androidx.core.content.FileProvider
import java.io.File

/**
 * Handles MMS WAP push: parses the M-Notification.ind PDU, then hands
 * ContentLocation to the system downloader.
 */
class MmsPushReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val data = intent.getByteArrayExtra("data") ?: return
        val (url, trId) = Pdu.contentLocation(data)
        url ?: return
        val dir = File(ctx.cacheDir, "mms").apply { mkdirs() }
        val file = File(dir, "dl-${System.currentTimeMillis()}.pdu").apply { createNewFile() }
        val uri = FileProvider.getUriForFile(
            ctx, ctx.packageName + ".mms", file
        )
        Store.grant(ctx, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

        // The request code is nanoTime modulo 100000, so concurrent downloads usually get separate
        // PendingIntents rather than FLAG_UPDATE_CURRENT replacing one's extras.
        val done = PendingIntent.getBroadcast(
            ctx, (System.nanoTime() % 100000).toInt(),
            Intent(ctx, MmsDownloadedReceiver::class.java)
                .putExtra("file", file.absolutePath).putExtra("tr", trId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        val sub = intent.getIntExtra("subscription", SmsManager.getDefaultSmsSubscriptionId())
        val mgr = if (Build.VERSION.SDK_INT >= 31)
            ctx.getSystemService(SmsManager::class.java).createForSubscriptionId(sub)
        else @Suppress("DEPRECATION") SmsManager.getSmsManagerForSubscriptionId(sub)
        mgr.downloadMultimediaMessage(ctx, url, uri, null, done)
    }
}
