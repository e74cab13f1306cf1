/*
 * Shows the system biometric prompt over the activity; a recognised fingerprint or face unlocks
 * the app.
 */
package com.p2p.komunikacep2p

import android.content.Context
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.p2p.komunikacep2p.ui.chat.ChatViewModel

fun showBiometricPrompt(context: Context, viewModel: ChatViewModel) {
    // Needs a FragmentActivity; any other context returns without a prompt.
    val activity = context as? FragmentActivity ?: return
    // Callbacks run on the main executor; only success is handled here, so an error, a cancel or
    // the Zadat PIN button does nothing.
    val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            viewModel.unlockApp()
        }
    })
    // androidx.biometric requires negative button text unless device credentials are allowed;
    // build() throws without it.
    val info = BiometricPrompt.PromptInfo.Builder()
        .setTitle("Odemknout aplikaci")
        .setSubtitle("Ověřte se otiskem prstu nebo obličejem")
        .setNegativeButtonText("Zadat PIN")
        .build()
    prompt.authenticate(info)
}
