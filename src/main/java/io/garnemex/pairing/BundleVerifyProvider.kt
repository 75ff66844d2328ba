/*
 * Provider endpoint of the pairing handshake under "<package>.bundle.v1", which the peer app's
 * BundlePair.request calls; it answers through BundlePair.answer with this device's receipt.
 */
package io.garnemex.pairing

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle

class BundleVerifyProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val ctx = context ?: return null
        return BundlePair.answer(ctx, method, arg, extras?.getString(BundlePair.EXTRA_FOR)) {
            readDirectReceipt(ctx)
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
