/*
 * Disposal result that stops and releases a tone generator held in a shared mutable reference. It
 * then clears that reference, so a second dispose finds null and does nothing.
 */
package com.p2p.komunikacep2p.ui.chat

import android.media.ToneGenerator
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

class ToneGeneratorDisposable(val toneGen: Ref.ObjectRef<ToneGenerator?>) : DisposableEffectResult {
    override fun dispose() {
        try {
            if (toneGen.element != null) {
                toneGen.element?.stopTone()
                toneGen.element?.release()
                // Other holders of the same reference then see null.
                toneGen.element = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
