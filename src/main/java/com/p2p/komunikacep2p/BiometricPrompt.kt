/*
 * Shows the system biometric prompt over the activity; a recognised fingerprint or face unlocks
 * the app.
 */
package com.p2p.komunikacep2p

import android.content.Context
import com.p2p.komunikacep2p.ui.chat.ChatViewModel

fun showBiometricPrompt(context: Context, viewModel: ChatViewModel) {
    TODO("pending #10")
}
