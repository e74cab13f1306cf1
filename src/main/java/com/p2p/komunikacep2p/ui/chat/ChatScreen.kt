/*
 * The private chat with one peer: the message list, the reply preview, the pinned banner,
 * attachments, voice messages, scheduled sends, search in the chat, links and the media viewer.
 */
package com.p2p.komunikacep2p.ui.chat

import android.content.Context
import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.komunikacep2p.MainActivity
import com.p2p.komunikacep2p.data.Message
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    targetPeerId: String,
    targetPeerHost: String,
    targetPeerPort: Int,
    chatViewModel: ChatViewModel,
    onNavigateBack: () -> Unit
) {
    val context = LocalContext.current
    val activity = context as? MainActivity
    val peerId = remember(targetPeerId) { chatViewModel.normalizePeerId(targetPeerId) }
    // null while the search field is closed; a non-blank query shows only the matching messages.
    var searchQuery by remember { mutableStateOf<String?>(null) }
    val query = searchQuery.orEmpty().trim()
    val messages by remember(peerId, query) {
        if (query.isEmpty()) chatViewModel.messageDao.getMessagesWithPeer(peerId, System.currentTimeMillis())
        else chatViewModel.messageDao.searchMessagesWithPeer(peerId, query, System.currentTimeMillis())
    }.collectAsState(initial = emptyList())
    val peers by chatViewModel.knownPeers.collectAsState(initial = emptyList())
    val peerName = peers.firstOrNull { it.peerId == peerId }?.name ?: peerId
    val visible = messages.filter { it.groupId == null && (it.expiresAt == null || it.expiresAt > System.currentTimeMillis()) }
    val items = remember(visible) { groupChatItems(visible) }
    val pinned = visible.lastOrNull { it.isPinned }
    val replyingToMessage = remember { mutableStateOf<Message?>(null) }
    var text by remember { mutableStateOf("") }
    var attachMenu by remember { mutableStateOf(false) }
    var scheduleMenu by remember { mutableStateOf(false) }
    var externalLink by remember { mutableStateOf<String?>(null) }
    val isRecording = remember { mutableStateOf(false) }
    val voiceRecordSeconds = remember { mutableStateOf(0) }
    val recorder = remember { VoiceRecorder() }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    LaunchedEffect(isRecording.value, block = VoiceRecordTimerAction(isRecording, voiceRecordSeconds))
    LaunchedEffect(items.size) { if (items.isNotEmpty()) listState.scrollToItem(items.size - 1) }
    DisposableEffect(Unit) { onDispose { recorder.cancel() } }

    val sendFiles: (List<Uri>, String?) -> Unit = { uris, type ->
        uris.forEach { chatViewModel.sendPickedFile(peerId, targetPeerHost, targetPeerPort, it, type) }
    }
    val sendText = { delayMinutes: Int ->
        val reply = replyingToMessage.value
        if (text.isNotBlank()) {
            chatViewModel.sendMessage(
                peerId, targetPeerHost, targetPeerPort, text, delayMinutes = delayMinutes,
                replyToText = reply?.takeIf { it.type == "TEXT" }?.content,
                replyToMediaUrl = reply?.takeIf { it.type != "TEXT" }?.content
            )
            text = ""
            replyingToMessage.value = null
        }
    }
    val toggleRecording = {
        try {
            if (!isRecording.value) {
                recorder.start(context)
                isRecording.value = true
            } else {
                isRecording.value = false
                recorder.stop()?.let { chatViewModel.sendMessage(peerId, targetPeerHost, targetPeerPort, it.absolutePath, type = "VOICE", fileName = it.name) }
            }
        } catch (e: Exception) {
            isRecording.value = false
            recorder.cancel()
            showSendFileError(chatViewModel, e)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    if (searchQuery == null) Text(peerName, maxLines = 1)
                    else OutlinedTextField(value = searchQuery.orEmpty(), onValueChange = { searchQuery = it }, placeholder = { Text("Hledat ve zprávách") }, singleLine = true)
                },
                navigationIcon = { IconButton(onClick = onNavigateBack, content = ComposableSingletons.backIcon) },
                actions = {
                    IconButton(onClick = { searchQuery = if (searchQuery == null) "" else null }) {
                        Icon(
                            if (searchQuery == null) Icons.Default.Search else Icons.Default.Close,
                            contentDescription = if (searchQuery == null) "Hledat" else "Zavřít hledání"
                        )
                    }
                    // The search field takes the room of the other actions while it is open.
                    if (searchQuery == null) {
                        IconButton(onClick = { chatViewModel.startVoipCall(peerId, false) }) { Icon(Icons.Default.Call, contentDescription = "Hovor") }
                        IconButton(onClick = { chatViewModel.startVoipCall(peerId, true) }) { Icon(Icons.Default.Videocam, contentDescription = "Videohovor") }
                        TextButton(onClick = { scope.launch(Dispatchers.IO) { chatViewModel.messageDao.clearChatWithPeer(peerId) } }, content = ComposableSingletons.clearAllText)
                    }
                }
            )
        },
        bottomBar = {
            Column(Modifier.navigationBarsPadding().imePadding()) {
                replyingToMessage.value?.let { r ->
                    Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("↩ " + if (r.type == "TEXT") r.content else "📎 " + (r.fileName ?: File(r.content).name), Modifier.weight(1f), maxLines = 1, fontSize = 12.sp)
                        IconButton(onClick = { replyingToMessage.value = null }, content = ComposableSingletons.cancelReplyIcon)
                    }
                }
                Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box {
                        IconButton(onClick = { attachMenu = true }, content = ComposableSingletons.attachIcon)
                        DropdownMenu(expanded = attachMenu, onDismissRequest = { attachMenu = false }) {
                            DropdownMenuItem(text = ComposableSingletons.pickMediaText, leadingIcon = ComposableSingletons.pickMediaIcon, onClick = {
                                attachMenu = false
                                activity?.openGalleryForPhotosAndVideos { sendFiles(it, null) }
                            })
                            DropdownMenuItem(text = ComposableSingletons.pickFilesText, leadingIcon = ComposableSingletons.pickFilesIcon, onClick = {
                                attachMenu = false
                                activity?.openGalleryForDocuments { sendFiles(it, "FILE") }
                            })
                            DropdownMenuItem(text = ComposableSingletons.voiceMessageText, leadingIcon = ComposableSingletons.voiceMessageIcon, onClick = {
                                attachMenu = false
                                toggleRecording()
                            })
                            DropdownMenuItem(text = ComposableSingletons.videoText, leadingIcon = ComposableSingletons.videoIcon, onClick = {
                                attachMenu = false
                                activity?.openCameraForVideo { uri -> if (uri != null) sendFiles(listOf(uri), "VIDEO") }
                            })
                        }
                    }
                    if (isRecording.value) {
                        val s = voiceRecordSeconds.value
                        Text("🔴 %d:%02d".format(s / 60, s % 60), Modifier.weight(1f).padding(horizontal = 8.dp))
                    } else {
                        OutlinedTextField(value = text, onValueChange = { text = it }, modifier = Modifier.weight(1f))
                        // Sends the typed text later: it stays PENDING until the chosen delay has passed.
                        Box {
                            IconButton(onClick = { scheduleMenu = true }) { Text("⏰") }
                            DropdownMenu(expanded = scheduleMenu, onDismissRequest = { scheduleMenu = false }) {
                                listOf(1, 5, 15, 60).forEach { minutes ->
                                    DropdownMenuItem(text = { Text("Odeslat za $minutes min") }, onClick = {
                                        scheduleMenu = false
                                        sendText(minutes)
                                    })
                                }
                            }
                        }
                    }
                    IconButton(
                        onClick = { if (isRecording.value) toggleRecording() else sendText(0) },
                        modifier = Modifier.padding(start = 4.dp).background(MaterialTheme.colorScheme.primary, CircleShape),
                        content = if (isRecording.value) ComposableSingletons.stopAndSendIcon else ComposableSingletons.sendIcon
                    )
                }
            }
        }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            pinned?.let { p ->
                Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.secondaryContainer).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("📌 " + if (p.type == "TEXT") p.content else (p.fileName ?: File(p.content).name), Modifier.weight(1f), maxLines = 1, fontSize = 12.sp)
                    IconButton(onClick = TogglePinnedAction(chatViewModel, p), content = ComposableSingletons.unpinIcon)
                }
            }
            LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp), state = listState) {
                chatItemContent(items, chatViewModel, peerId, targetPeerHost, targetPeerPort, { externalLink = it }, replyingToMessage)
            }
        }
    }

    externalLink?.let { url ->
        AlertDialog(
            onDismissRequest = { externalLink = null },
            title = ComposableSingletons.externalLinkTitle,
            text = { Text(url) },
            confirmButton = {
                TextButton(onClick = {
                    externalLink = null
                    try {
                        chatViewModel.setExternalActionInProgress(true)
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: Exception) {
                        chatViewModel.setExternalActionInProgress(false)
                        Toast.makeText(context, "Nelze otevřít odkaz", Toast.LENGTH_SHORT).show()
                    }
                }, content = ComposableSingletons.openInBrowserText)
            },
            dismissButton = { TextButton(onClick = { externalLink = null }, content = ComposableSingletons.cancelLinkText) }
        )
    }
}

/** Consecutive images/videos of one side become one List item (a MediaGroupBubble). */
private fun groupChatItems(messages: List<Message>): List<Any> {
    val out = mutableListOf<Any>()
    var run = mutableListOf<Message>()
    fun flush() {
        if (run.size > 1) out.add(run) else out.addAll(run)
        run = mutableListOf()
    }
    for (m in messages) {
        val media = m.type == "IMAGE" || m.type == "VIDEO"
        if (!media || (run.isNotEmpty() && run[0].isFromMe != m.isFromMe)) flush()
        if (media) run.add(m) else out.add(m)
    }
    flush()
    return out
}

/** Records one voice message with MediaRecorder into filesDir. */
private class VoiceRecorder {
    private var recorder: MediaRecorder? = null
    private var file: File? = null

    fun start(context: Context) {
        val f = File(context.filesDir, "voice_${System.currentTimeMillis()}.m4a")
        @Suppress("DEPRECATION")
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setOutputFile(f.absolutePath)
            r.prepare()
            r.start()
        } catch (e: Exception) {
            r.release()
            throw e
        }
        recorder = r
        file = f
    }

    fun stop(): File? {
        val r = recorder ?: return null
        recorder = null
        try { r.stop() } finally { r.release() }
        return file
    }

    fun cancel() {
        recorder?.let { runCatching { it.stop() }; it.release() }
        recorder = null
    }
}
