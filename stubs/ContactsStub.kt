/*
 * Stand-in for the phone's Contacts provider (authority com.android.contacts), a device part that
 * Robolectric lacks: answers the phone lookup that Store.contact makes, from the contacts added.
 */
package org.weldador.servemessages

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.PhoneLookup

class ContactsStub : ContentProvider() {
    private class Contact(val name: String, val number: String, val photo: String?)
    private val contacts = mutableListOf<Contact>()

    fun add(name: String, number: String, photo: String? = null) { contacts += Contact(name, number, photo) }

    private fun tail(n: String) = n.filter { it.isDigit() }.takeLast(10)

    override fun onCreate() = true

    /** phone_lookup/<number>: the contact whose number ends in the same last 10 digits. */
    override fun query(uri: Uri, proj: Array<String>?, sel: String?, args: Array<String>?, sort: String?): Cursor {
        val cols = proj ?: arrayOf(PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_THUMBNAIL_URI)
        val n = uri.lastPathSegment.orEmpty()
        return MatrixCursor(cols).apply {
            contacts.filter { tail(it.number).isNotEmpty() && tail(it.number) == tail(n) }.forEach { c ->
                addRow(cols.map { if (it == PhoneLookup.DISPLAY_NAME) c.name else if (it == PhoneLookup.PHOTO_THUMBNAIL_URI) c.photo else null })
            }
        }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, sel: String?, args: Array<String>?) = 0
}
