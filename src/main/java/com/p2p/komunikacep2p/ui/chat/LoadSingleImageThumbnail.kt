/*
 * Decodes an image file into a Compose bitmap and stores it in the given state, which stays
 * unchanged if the file is missing or empty.
 */
package com.p2p.komunikacep2p.ui.chat

import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

internal fun loadSingleImageThumbnail(
    path: String,
    bitmap: MutableState<ImageBitmap?>
) {
    try {
        val file = File(path)
        if (file.exists() && file.length() > 0) {
            val decodedBitmap = BitmapFactory.decodeFile(file.absolutePath)
            // An undecodable file yields a null bitmap, which clears any earlier value.
            bitmap.value = decodedBitmap?.asImageBitmap()
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
