/*
 * A group or channel chat with its members header, members dialog and add-members dialog.
 * Consecutive photos and videos of one sender are drawn as one media group. In a channel only the
 * admins get the input row; the others see the admins-only notice.
 */
package com.p2p.komunikacep2p.ui.chat

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.komunikacep2p.data.GroupMember
import com.p2p.komunikacep2p.data.Message
import com.p2p.komunikacep2p.data.PeerProfile

private val GROUPED_MEDIA = setOf("IMAGE", "VIDEO")

private fun groupChatItems(messages: List<Message>): List<Any> {
    val out = mutableListOf<Any>()
    for (m in messages) {
        val last = out.lastOrNull()
        val lastMsg = (last as? List<*>)?.last() as? Message ?: last as? Message
        if (m.type in GROUPED_MEDIA && lastMsg != null && lastMsg.type in GROUPED_MEDIA && lastMsg.senderId == m.senderId) {
            out[out.size - 1] = (last as? List<*> ?: listOf(last)) + m
        } else out += m
    }
    return out
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupChatScreen(
    groupId: String,
    chatViewModel: ChatViewModel,
    onNavigateBack: () -> Unit,
    onOpenPeerCard: (PeerProfile) -> Unit
) {
    val context = LocalContext.current
    val groups by chatViewModel.groups.collectAsState(initial = emptyList())
    val group = groups.find { it.groupId == groupId }
    val members by remember(groupId) { chatViewModel.groupDao.getGroupMembersFlow(groupId) }.collectAsState(initial = emptyList())
    val knownPeers by chatViewModel.knownPeers.collectAsState(initial = emptyList())
    val messages by remember(groupId) { chatViewModel.messageDao.getMessagesForGroup(groupId, System.currentTimeMillis()) }.collectAsState(initial = emptyList())
    val editing by chatViewModel.editingGroupMessage.collectAsState()
    val forwarding by chatViewModel.forwardingMessages.collectAsState()
    val replyingToMessage = remember { mutableStateOf<Message?>(null) }
    val selectedNewMemberIds = remember { mutableStateOf(setOf<String>()) }
    var text by remember { mutableStateOf("") }
    var showMembers by remember { mutableStateOf(false) }
    var showAddMembers by remember { mutableStateOf(false) }
    val items = remember(messages) { groupChatItems(messages) }
    val listState = rememberLazyListState()
    val isAdmin = group != null && chatViewModel.isGroupAdmin(group, members)

    // Runs once the group is stored, so a channel opened right after the join request syncs when its key arrives.
    LaunchedEffect(groupId, group != null) { if (group != null) chatViewModel.syncGroupMessages(groupId) }
    LaunchedEffect(editing) { editing?.let { text = it.content } }
    LaunchedEffect(items.size) { if (items.isNotEmpty()) listState.scrollToItem(items.size - 1) }
    val handleLinkClick: (String) -> Unit = { url ->
        chatViewModel.setExternalActionInProgress(true)
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(group?.name ?: "") },
            navigationIcon = { IconButton(onClick = onNavigateBack, content = ComposableSingletons.backIcon) },
            actions = { IconButton(onClick = { showMembers = true }, content = ComposableSingletons.groupMenuIcon) }
        )
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            GroupMembersHeaderBar(members, knownPeers, onOpenPeerCard)
            messages.lastOrNull { it.isPinned }?.let { pinned ->
                Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.secondaryContainer).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("📌 ${pinned.fileName ?: pinned.content}", Modifier.weight(1f), maxLines = 1, fontSize = 12.sp)
                    IconButton(onClick = TogglePinnedAction(chatViewModel, pinned), content = ComposableSingletons.unpinIcon)
                }
            }
            LazyColumn(Modifier.weight(1f).padding(horizontal = 8.dp), state = listState) {
                items(count = items.size, key = null, contentType = GroupChatItemContentType(GroupChatNullContentType, items)) { index ->
                    GroupChatItemContent(items, chatViewModel, handleLinkClick, replyingToMessage)(this, index)
                }
            }
            if (group?.isChannel == true && !isAdmin) {
                ComposableSingletons.adminsOnlyNotice()
            } else {
                (editing ?: replyingToMessage.value)?.let { quoted ->
                    Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(quoted.fileName ?: quoted.content, Modifier.weight(1f), maxLines = 1, fontSize = 12.sp)
                        IconButton(onClick = {
                            if (editing != null) text = ""
                            chatViewModel.editingGroupMessage.value = null
                            replyingToMessage.value = null
                        }, content = ComposableSingletons.cancelReplyIcon)
                    }
                }
                Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = ComposableSingletons.groupMessagePlaceholder)
                    IconButton(onClick = {
                        val edited = editing
                        val reply = replyingToMessage.value
                        if (text.isNotBlank()) {
                            if (edited != null) chatViewModel.editMessage(edited, text)
                            else chatViewModel.sendGroupMessage(
                                groupId, text,
                                replyToText = reply?.takeIf { it.type == "TEXT" }?.content,
                                replyToMediaUrl = reply?.takeIf { it.type != "TEXT" }?.content
                            )
                            text = ""
                            replyingToMessage.value = null
                            chatViewModel.editingGroupMessage.value = null
                        }
                    }, modifier = Modifier.padding(start = 4.dp).background(MaterialTheme.colorScheme.primary, CircleShape), content = ComposableSingletons.sendIcon)
                }
            }
        }
    }

    if (showMembers) {
        AlertDialog(
            onDismissRequest = { showMembers = false },
            title = ComposableSingletons.groupDetailTitle,
            text = {
                Column {
                    LazyColumn(Modifier.heightIn(max = 300.dp)) {
                        items(count = members.size, key = MemberKeyAt({ (it as GroupMember).peerId }, members)) { index ->
                            GroupMemberItemContent(members)(this, index)
                        }
                    }
                    if (group?.isChannel == false || isAdmin) {
                        TextButton(onClick = { showMembers = false; showAddMembers = true }, content = ComposableSingletons.addMoreMembersButton)
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showMembers = false }, content = ComposableSingletons.closeText) }
        )
    }

    if (showAddMembers) {
        val candidates = knownPeers.filter { p -> !p.isDeleted && p.peerId != chatViewModel.myUserId && members.none { it.peerId == p.peerId } }
        AlertDialog(
            onDismissRequest = { showAddMembers = false },
            title = ComposableSingletons.addMembersTitle,
            text = {
                LazyColumn(Modifier.heightIn(max = 300.dp)) {
                    items(candidates) { NewMemberPickerItem(it, selectedNewMemberIds) }
                }
            },
            confirmButton = {
                Button(onClick = {
                    chatViewModel.addMembers(groupId, selectedNewMemberIds.value)
                    selectedNewMemberIds.value = emptySet()
                    showAddMembers = false
                }, content = ComposableSingletons.addSelectedText)
            },
            dismissButton = { TextButton(onClick = { showAddMembers = false }, content = ComposableSingletons.cancelText) }
        )
    }

    if (forwarding.isNotEmpty()) {
        val close = { chatViewModel.forwardingMessages.value = emptyList() }
        AlertDialog(
            onDismissRequest = close,
            title = { Text("Přeposlat do") },
            text = {
                LazyColumn(Modifier.heightIn(max = 300.dp)) {
                    items(groups.filter { it.groupId != groupId }) { g ->
                        Text(g.name, Modifier.fillMaxWidth().clickable { chatViewModel.forwardMessages(forwarding, g, null); close() }.padding(12.dp))
                    }
                    items(knownPeers.filter { !it.isDeleted }) { p ->
                        Text(p.name, Modifier.fillMaxWidth().clickable { chatViewModel.forwardMessages(forwarding, null, p); close() }.padding(12.dp))
                    }
                }
            },
            confirmButton = { TextButton(onClick = close, content = ComposableSingletons.cancelText) }
        )
    }
}
