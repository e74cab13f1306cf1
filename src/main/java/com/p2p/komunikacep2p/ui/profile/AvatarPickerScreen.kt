/*
 * Lets the user pick a new profile photo from the gallery and stores it for the active identity.
 */
package com.p2p.komunikacep2p.ui.profile

import androidx.compose.runtime.Composable
import com.p2p.komunikacep2p.ui.chat.ChatViewModel

@Composable
fun AvatarPickerScreen(chatViewModel: ChatViewModel, onNavigateBack: () -> Unit) {
    TODO("pending #9")
}
