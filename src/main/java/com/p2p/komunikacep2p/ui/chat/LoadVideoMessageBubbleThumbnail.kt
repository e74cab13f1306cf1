/*
 * Builds a video message bubble's thumbnail by treating the message content as a file path,
 * extracting one frame and storing it in the given state.
 */
package com.p2p.komunikacep2p.ui.chat

import android.media.MediaMetadataRetriever
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.p2p.komunikacep2p.data.Message
import java.io.File

internal fun loadVideoMessageBubbleThumbnail(
    message: Message,
    videoThumbnail: MutableState<ImageBitmap?>
) {
    try {
        val file = File(message.content)
        if (file.exists() && file.length() > 0) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(file.absolutePath)

                var frame = retriever.frameAtTime
                // When no default frame is returned, the frame at time zero is tried instead.
                if (frame == null) {
                    frame = retriever.getFrameAtTime(0)
                }

                // A null frame here clears any thumbnail shown before.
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
