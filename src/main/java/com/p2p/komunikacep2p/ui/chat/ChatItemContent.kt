/*
 * Emits one lazy-list entry per chat item, drawing a single message as a call-log, voicemail-log
 * or regular bubble and a list of messages as one grouped media bubble. Each entry is followed by
 * an 8 dp gap. Unread incoming messages send a read receipt through the view model. Bubble
 * callbacks send open, download, cancel and delete actions to the view model, and reply actions to
 * the shared reply state.
 */
package com.p2p.komunikacep2p.ui.chat

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.p2p.komunikacep2p.data.Message

import java.io.File

fun LazyListScope.chatItemContent(items: List<Any>, viewModel: ChatViewModel, peerId: String, peerHost: String, peerPort: Int, handleLinkClick: (String) -> Unit, replyingToMessage: MutableState<Message?>) {
    items(items.size, KeyAt({ (it as? Message)?.id ?: "grp_" + ((it as List<*>)[0] as Message).id }, items), ChatItemContentTypeAt(ChatItemNullContentType, items)) { index ->
        val item = items[index]
        when(item) {
            is Message -> {
                val msg = item
                // The effect is keyed on msg.id, so the receipt is sent once while the item stays
                // composed, not again on every recomposition.
                if (!msg.isFromMe && msg.status != "READ") LaunchedEffect(msg.id, block = SendReadReceiptAction(viewModel, msg, peerId, peerHost, peerPort))
                // The type string picks the bubble, and only the default bubble gets action
                // callbacks; its primary click opens the local file whose path the content holds and
                // otherwise starts a download.
                if (msg.type == "CALL_LOG") CallLogBubble(msg)
                else if (msg.type == "VOICEMAIL_LOG") VoicemailLogBubble(msg)
                else MessageBubble(msg, viewModel, peerHost, peerPort, 
                    onPrimaryClick = { if (msg.content != null) viewModel.openMedia(File(msg.content)) else viewModel.downloadMedia(msg, peerHost, peerPort) }, 
                    onSecondaryClick = { viewModel.cancelOperation(msg) }, 
                    onDelete = { viewModel.deleteMessage(msg) },
                    onReply = { replyingToMessage.value = msg },
                    handleLinkClick = handleLinkClick
                )
            }
            is List<*> -> {
                val grp = item as List<Message>
                // A group renders as one bubble, so each member message needs its own keyed
                // receipt effect.
                grp.forEach { msg ->
                    if (!msg.isFromMe && msg.status != "READ") LaunchedEffect(msg.id, block = SendMessageReadReceiptAction(viewModel, msg, peerId, peerHost, peerPort))
                }
                // Replying to a group targets its first message, which requires the group to be
                // non-empty.
                MediaGroupBubble(grp, viewModel, peerHost, peerPort, 
                    onMediaClick = { m -> if (m.content != null) viewModel.openMedia(File(m.content)) else viewModel.downloadMedia(m, peerHost, peerPort) },
                    onGroupReply = { replyingToMessage.value = grp[0] }
                )
            }
        }
        // Added after every item of either kind.
        Spacer(modifier = Modifier.height(8.dp))
    }
}
