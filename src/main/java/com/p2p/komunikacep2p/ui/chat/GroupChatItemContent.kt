/*
 * Renders one row of a lazy chat list whose items are mixed: a single Message becomes a
 * MessageBubble, and a List becomes a MediaGroupBubble for grouped media. Each bubble gets action
 * objects built from the view model, the item and the shared replyingToMessage state. Because the
 * caller holds the same state, a reply action fills in the message being replied to on the
 * caller's side too.
 */
package com.p2p.komunikacep2p.ui.chat

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.p2p.komunikacep2p.data.Message

class GroupChatItemContent(
    private val items: List<Any>,
    private val viewModel: ChatViewModel,
    private val handleLinkClick: (String) -> Unit,
    private val replyingToMessage: MutableState<Message?>
) {
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        // The index must be a valid position in items, so the item count given to the lazy list
        // has to match this list.
        val item = items[index]
        if (item is Message) {
            MessageBubble(
                message = item,
                viewModel = viewModel,
                peerHost = "",
                peerPort = 9000,
                onEdit = MessageEditAction(viewModel, item),
                onDelete = MessageDeleteForEveryone(viewModel, item),
                onForward = MessageForwardAction(viewModel, item),
                onReply = ReplyToMessageAction(item, replyingToMessage),
                enableLongPressMenu = true,
                handleLinkClick = handleLinkClick
            )
        } else if (item is List<*>) {
            // Any List item is drawn as a media group, and its elements are used as Messages
            // without being checked one by one.
            @Suppress("UNCHECKED_CAST")
            val group = item as List<Message>
            MediaGroupBubble(
                group = group,
                viewModel = viewModel,
                peerHost = "",
                peerPort = 9000,
                onMediaClick = MediaGroupOpenAction(viewModel),
                onGroupReply = ReplyToFirstMediaAction(group, replyingToMessage),
                enableLongPressMenu = true,
                onSelect = MediaGroupSelectAction(group, viewModel),
                onDelete = MediaGroupDeleteAction(group, viewModel)
            )
        }
        // Every row gets this 8 dp gap, even an item that matches neither branch, so such items
        // still take up vertical space.
        Spacer(modifier = Modifier.height(8.dp))
    }
}
