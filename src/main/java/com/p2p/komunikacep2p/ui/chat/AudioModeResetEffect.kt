/*
 * When the effect leaves composition, clears the selected communication device on Android 12 and
 * later and returns the audio mode to normal.
 */
package com.p2p.komunikacep2p.ui.chat

import android.media.AudioManager
import android.os.Build
import androidx.compose.runtime.DisposableEffectResult

class AudioModeResetEffect(val audioManager: AudioManager?) : DisposableEffectResult {
    override fun dispose() {
        try {
            // clearCommunicationDevice exists only from API 31; any failure is swallowed so
            // disposal never throws.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager?.clearCommunicationDevice()
            }
            audioManager?.mode = AudioManager.MODE_NORMAL
        } catch (_: Exception) {
        }
    }
}
