/*
 * Grabs one frame from a video file and stores it as a Compose bitmap in the given state. Missing
 * or empty files and thrown exceptions leave the state unchanged.
 */
package com.p2p.komunikacep2p.ui.chat

import android.media.MediaMetadataRetriever
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

internal fun loadSingleVideoThumbnail(
    path: String,
    videoThumbnail: MutableState<ImageBitmap?>
) {
    try {
        val file = File(path)
        if (file.exists() && file.length() > 0) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(file.absolutePath)

                var frame = retriever.frameAtTime
                // If the default frame lookup returns null, the frame at time zero is tried instead.
                if (frame == null) {
                    frame = retriever.getFrameAtTime(0)
                }

                videoThumbnail.value = frame?.asImageBitmap()
            } finally {
                // Released also when the file cannot be read as a video.
                retriever.release()
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
