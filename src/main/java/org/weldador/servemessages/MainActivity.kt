/*
 * Turns launch intents into a starting Screen and hosts the Compose UI. handle checks for an
 * "address" extra first, then sms or mms URIs, then share intents. It writes the chosen Screen
 * into the observable start state that App reads, so later intents switch screens without
 * rebuilding content.
 */
package org.weldador.servemessages

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf

class MainActivity : ComponentActivity() {
    /**
     * Defaults to Screen.Inbox and keeps its last value when an intent matches none of the cases.
     */
    val start = mutableStateOf<Screen>(Screen.Inbox)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before setContent, so the first composition already sees the screen chosen from the
        // intent.
        handle(intent)
        setContent { ServeTheme { App(start) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    private fun handle(i: Intent?) {
        i ?: return
        val address = i.getStringExtra("address")
        val data = i.data
        // An "address" extra takes precedence over any URI or share data in the same intent.
        if (address != null) {
            start.value = openThread(this, listOf(address))
            return
        }
        if ((i.action == Intent.ACTION_SENDTO || i.action == Intent.ACTION_VIEW)
            && data != null && data.scheme?.startsWith("sms") == true
            || data?.scheme?.startsWith("mms") == true
        ) {
            // Either side of the test implies that data is non-null. For "smsto:123,456?body=hi",
            // the text before "?" splits into ["123", "456"].
            val uriAddresses = data!!.schemeSpecificPart
                .substringBefore('?')
                .split(",", ";")
                .map { Uri.decode(it).trim() }
                .filter { it.isNotBlank() }
            // The body comes from "sms_body", falling back to EXTRA_TEXT
            val body = i.getStringExtra("sms_body") ?: i.getStringExtra(Intent.EXTRA_TEXT) ?: ""
            start.value = Screen.New(uriAddresses, body)
            return
        }
        // Share sheet
        if (i.action == Intent.ACTION_SEND || i.action == Intent.ACTION_SEND_MULTIPLE) {
            val text = i.getStringExtra(Intent.EXTRA_TEXT) ?: ""
            val list = mutableListOf<Pair<Uri, String>>()
            i.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { list += it to (i.type ?: "image/*") }
            i.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.forEach {
                list += it to (contentResolver.getType(it) ?: "image/*")
            }
            // prefer the type reported by the content resolver
            val resolved = list.map { (u, t) -> u to (contentResolver.getType(u) ?: t) }
            start.value = Screen.New(emptyList(), text, resolved)
        }
    }
}
