/*
 * Disposal result that does nothing, for effects with nothing to release.
 */
package com.p2p.komunikacep2p.ui.chat

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposableEffect : DisposableEffectResult {
    override fun dispose() {}
}
