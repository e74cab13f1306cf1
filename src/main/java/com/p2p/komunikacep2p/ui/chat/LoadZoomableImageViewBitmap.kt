package com.p2p.komunikacep2p.ui.chat

import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

/**
 * Loads the full image at the given path into a Compose bitmap held by the supplied state,
 * skipping missing or empty files.
 */
internal fun loadZoomableImageViewBitmap(
    path: String,
    bitmap: MutableState<ImageBitmap?>
) {
    try {
        val file = File(path)
        if (file.exists() && file.length() > 0) {
            val decodedBitmap = BitmapFactory.decodeFile(file.absolutePath)
            bitmap.value = decodedBitmap?.asImageBitmap()
        }
    } catch (e: Exception) {
        // Decoding and file errors are only printed, so the previous bitmap stays in place.
        e.printStackTrace()
    }
}
