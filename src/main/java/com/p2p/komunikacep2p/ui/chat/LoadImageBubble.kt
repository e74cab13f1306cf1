/*
 * Loads a chat image into Compose state, treating the message content as a file path.
 */
package com.p2p.komunikacep2p.ui.chat

import android.graphics.BitmapFactory

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.p2p.komunikacep2p.data.Message

import java.io.File

// Decodes the image file stored in the message content into the bubble's bitmap state
fun loadImageBubble(message: Message, imageBitmap: MutableState<ImageBitmap?>) {
    // Exceptions are printed and swallowed, so the state keeps its previous value.
    try {
        val file = File(message.content)
        // A missing or empty file leaves the state unchanged, while a failed decode sets it to
        // null.
        if (file.exists() && file.length() > 0) {
            val bmp = BitmapFactory.decodeFile(file.absolutePath)
            imageBitmap.value = bmp?.asImageBitmap()
        }
    } catch (e: Exception) { e.printStackTrace() }
}
