/*
 * My profile: profile and app settings of the active identity, app lock settings, backups,
 * identity import, the update check, account deletion and the "my list" and friends lists.
 */
package com.p2p.komunikacep2p

import androidx.compose.runtime.Composable
import com.p2p.komunikacep2p.data.PeerProfile
import com.p2p.komunikacep2p.ui.chat.ChatViewModel

@Composable
fun MyProfileScreen(
    onNavigateBack: () -> Unit,
    onChangeAvatarClick: () -> Unit,
    onOpenPrivateChatByPeer: (PeerProfile) -> Unit,
    chatViewModel: ChatViewModel
) {
    TODO("pending #9")
}
