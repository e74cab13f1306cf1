/*
 * Helpers for the call screen. One reads a peer's avatar file from disk into a Compose image
 * state. The other turns a horizontal drag into accepting or rejecting a call, tracking the knob
 * position in a float state shared with the caller and resetting it after each gesture.
 */
package com.p2p.komunikacep2p.ui.chat

import android.graphics.BitmapFactory
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerInputScope
import com.p2p.komunikacep2p.data.PeerProfile
import java.io.File

internal fun loadAvatarBitmap(targetPeer: PeerProfile, avatarBitmap: MutableState<ImageBitmap?>) {
    try {
        // A null avatarPath throws here; the catch prints it and the state keeps its old value.
        val file = File(targetPeer.avatarPath!!)
        if (file.exists() && file.length() > 0L) {
            val bmp = BitmapFactory.decodeFile(file.absolutePath)
            // A file that fails to decode sets the state to null.
            avatarBitmap.value = bmp?.asImageBitmap()
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

internal suspend fun PointerInputScope.detectSwipeAnswer(onAcceptCall: () -> Unit, onRejectCall: () -> Unit, dragOffset: MutableFloatState) {
    // With drags clamped to ±150, ending at 120 accepts, -120 rejects, and 80 does neither.
    detectHorizontalDragGestures(
        onDragEnd = {
            if (dragOffset.floatValue > 100.0f) { // Posunutí doprava
                onAcceptCall()
            } else if (dragOffset.floatValue < -100.0f) { // Posunutí doleva
                onRejectCall()
            }
            dragOffset.floatValue = 0.0f // Knoflík "odskočí" na střed
        },
        onHorizontalDrag = { _, dragAmount ->
            // Omezíme, jak daleko může knoflík utéct (+/- 150 pixelů)
            dragOffset.floatValue = (dragOffset.floatValue + dragAmount).coerceIn(-150.0f, 150.0f)
        }
    )
}
