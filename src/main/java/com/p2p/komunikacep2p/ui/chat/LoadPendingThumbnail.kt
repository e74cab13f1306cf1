/*
 * Reads an attachment that has not been sent yet through the content resolver and publishes it as
 * a Compose bitmap.
 */
package com.p2p.komunikacep2p.ui.chat

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

// Decodes the pending attachment behind the content URI into the thumbnail's bitmap state
fun loadPendingThumbnail(context: Context, uri: Uri, bitmap: MutableState<ImageBitmap?>) {
    // Any exception, such as an unreadable URI, is printed and swallowed, which leaves the state
    // unchanged.
    try {
        val stream = context.contentResolver.openInputStream(uri)
        // Undecodable data makes the decode return null, so the state is then cleared.
        val bmp = BitmapFactory.decodeStream(stream)
        stream?.close()
        bitmap.value = bmp?.asImageBitmap()
    } catch (e: Exception) { e.printStackTrace() }
}
