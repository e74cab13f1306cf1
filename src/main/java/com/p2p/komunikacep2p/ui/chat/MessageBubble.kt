/*
 * Chat bubbles: one message, a group of consecutive media, and the call-log and voicemail rows.
 */
package com.p2p.komunikacep2p.ui.chat

import androidx.compose.runtime.Composable
import com.p2p.komunikacep2p.data.Message

@Composable
fun MessageBubble(
    message: Message,
    viewModel: ChatViewModel,
    peerHost: String,
    peerPort: Int,
    onPrimaryClick: () -> Unit = {},
    onSecondaryClick: () -> Unit = {},
    onDelete: () -> Unit = {},
    onReply: () -> Unit = {},
    onEdit: () -> Unit = {},
    onForward: () -> Unit = {},
    enableLongPressMenu: Boolean = false,
    handleLinkClick: (String) -> Unit = {}
) {
    TODO("pending #7")
}

@Composable
fun MediaGroupBubble(
    group: List<Message>,
    viewModel: ChatViewModel,
    peerHost: String,
    peerPort: Int,
    onMediaClick: (Message) -> Unit,
    onGroupReply: () -> Unit,
    enableLongPressMenu: Boolean = false,
    onSelect: () -> Unit = {},
    onDelete: () -> Unit = {}
) {
    TODO("pending #7")
}

@Composable
fun CallLogBubble(msg: Message) {
    CallLogRow(msg)
}

@Composable
fun VoicemailLogBubble(msg: Message) {
    VoicemailLogRow(msg)
}
