/*
 * The phone around the app, for the start and the tests alike: registers the Telephony and
 * Contacts stand-ins, makes the app the default SMS app with the manifest's permissions and one
 * SIM, and seeds contacts and messages from text lines.
 */
package org.weldador.servemessages

import android.content.ContentValues
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.provider.ContactsContract
import android.provider.Telephony
import android.telephony.SubscriptionManager
import androidx.core.content.FileProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelephony
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

class PhoneStubs(val telephony: TelephonyStub, val contacts: ContactsStub) {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * One line each: "contact NUMBER NAME" or "in|out NUMBER[,NUMBER...] TEXT". Several numbers are
     * a group MMS (in: from the first). Messages come a minute apart, the last now; incoming unread.
     */
    fun seed(text: String) {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
            .map { it.split(Regex("\\s+"), 3) }
        val now = System.currentTimeMillis()
        lines.forEachIndexed { i, (kind, nums, rest) ->
            val to = nums.split(",")
            val date = now - (lines.size - 1 - i) * 60_000L
            when {
                kind == "contact" -> contacts.add(rest, nums)
                to.size > 1 -> Store.persistMms(app, to[0].takeIf { kind == "in" }, if (kind == "in") to.drop(1) else to,
                    date / 1000, listOf(MmsPart("text/plain", "text.txt", rest.toByteArray())),
                    if (kind == "in") Telephony.Mms.MESSAGE_BOX_INBOX else Telephony.Mms.MESSAGE_BOX_SENT, null)
                else -> app.contentResolver.insert(if (kind == "in") Telephony.Sms.Inbox.CONTENT_URI else Telephony.Sms.Sent.CONTENT_URI,
                    ContentValues().apply {
                        put("address", nums); put("body", rest); put("date", date); put("read", if (kind == "in") 0 else 1)
                    })
            }
        }
    }

    companion object {
        fun install(): PhoneStubs {
            val app = RuntimeEnvironment.getApplication()
            val t = Robolectric.buildContentProvider(TelephonyStub::class.java)
                .create(ProviderInfo().apply { authority = "sms;mms;mms-sms" }).get()
            val c = Robolectric.buildContentProvider(ContactsStub::class.java).create(ContactsContract.AUTHORITY).get()
            // a new phone, a new data folder: FileProvider's roots of the last one go
            FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
            ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.packageName)
            shadowOf(app).grantPermissions(*app.packageManager
                .getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
            shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(listOf(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setDisplayName("SIM 1").buildSubscriptionInfo()))
            return PhoneStubs(t, c)
        }
    }
}
