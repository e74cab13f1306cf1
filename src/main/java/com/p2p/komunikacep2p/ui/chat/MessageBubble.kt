/*
 * Chat bubbles: one message, a group of consecutive media, and the call-log and voicemail rows.
 */
package com.p2p.komunikacep2p.ui.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.komunikacep2p.data.Message
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// The menu opens on a long press. enableLongPressMenu marks the group form, whose menu adds
// edit/forward/select and whose onDelete already deletes for everyone.
@OptIn(ExperimentalFoundationApi::class)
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
    // menuOpen drives the long-press DropdownMenu and viewerOpen shows the full-screen
    // MediaViewer. Both are remembered per bubble, so each bubble keeps its own flags, and they
    // reset when the bubble leaves composition.
    var menuOpen by remember { mutableStateOf(false) }
    var viewerOpen by remember { mutableStateOf(false) }
    val mine = message.isFromMe
    // Own messages align to the end edge and others to the start, while bubbleModifier caps the
    // bubble itself at 280 dp.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        // Box anchors the menu to the bubble. Its entries run: the four reactions, reply, pin
        // toggle, translate, then edit or forward if they apply, delete, and delete-for-everyone.
        // listOfNotNull drops the entries that resolved to null.
        Box {
            // A tap opens the image viewer for IMAGE, calls onPrimaryClick for VIDEO or FILE, and
            // does nothing for any other type. A long press opens the menu for every type.
            Column(
                bubbleModifier(mine).combinedClickable(
                    onClick = { if (message.type == "IMAGE") viewerOpen = true else if (message.type == "VIDEO" || message.type == "FILE") onPrimaryClick() },
                    onLongClick = { menuOpen = true }
                ).padding(8.dp)
            ) {
                if (message.isPinned) Text("📌", fontSize = 10.sp)
                ReplyQuote(message)
                // Any type not listed, TEXT included, goes through LinkText, so a tapped link
                // reaches handleLinkClick. For FILE the stored fileName wins, else the last path
                // segment of content: "/x/doc.pdf" shows "📄 doc.pdf".
                when (message.type) {
                    "IMAGE" -> ImageBubble(message)
                    "VIDEO" -> VideoMessageBubble(message)
                    "VOICE" -> VoiceBubble(message.content)
                    "FILE" -> Text("📄 ${message.fileName ?: File(message.content).name}")
                    else -> LinkText(message.content, handleLinkClick)
                }
                // When translatedContent is set, the translation shows below the original in small
                // italics.
                message.translatedContent?.let { Text(it, fontSize = 12.sp, fontStyle = FontStyle.Italic) }
                BubbleFooter(message)
                // The cancel-send button appears only on own messages still PENDING and calls
                // onSecondaryClick.
                if (mine && message.status == "PENDING") TextButton(onClick = onSecondaryClick) { Text("Zrušit odeslání", fontSize = 11.sp) }
            }
            // The emoji entries come first: the chosen one is stored on the message and sent as REACTION.
            BubbleMenu(menuOpen, { menuOpen = false }, reactionEmojis.map { emoji -> emoji to { viewModel.reactToMessage(message, emoji, peerHost, peerPort) } } + listOfNotNull(
                "Odpovědět" to onReply,
                (if (message.isPinned) "Odepnout" else "Připnout") to TogglePinnedAction(viewModel, message),
                "Přeložit" to TranslateMessageAction(viewModel, message),
                if (enableLongPressMenu && mine) "Upravit" to onEdit else null,
                if (enableLongPressMenu) "Přeposlat" to onForward else null,
                "Smazat" to onDelete,
                if (!enableLongPressMenu && mine) "Smazat pro všechny" to DeleteForEveryoneAction(viewModel, message, peerHost, peerPort) else null
            ))
        }
    }
    // The viewer is composed outside the Column as a one-item list opened at index 0. Closing it
    // clears viewerOpen.
    if (viewerOpen) MediaViewer(listOf(message.content), 0) { viewerOpen = false }
}

/**
 * Background color, alignment and pin state come from the first message and the footer from the
 * last. group must be non-empty, because first() throws on an empty list.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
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
    var menuOpen by remember { mutableStateOf(false) }
    var viewerStart by remember { mutableStateOf<Int?>(null) }
    // The viewer pages only through images, so a tapped image is mapped to its index here. With
    // [IMAGE a, VIDEO b, IMAGE c], tapping c sets viewerStart to 1, while tapping b calls
    // onMediaClick.
    val images = group.filter { it.type == "IMAGE" }
    val first = group.first()
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (first.isFromMe) Alignment.End else Alignment.Start) {
        Box {
            FlowRow(
                bubbleModifier(first.isFromMe).padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                group.forEach { m ->
                    MediaTile(m, Modifier.size(88.dp).combinedClickable(
                        onClick = { if (m.type == "IMAGE") viewerStart = images.indexOf(m) else onMediaClick(m) },
                        onLongClick = { menuOpen = true }
                    ))
                }
            }
            // Delete goes through onDelete in the group form. Otherwise each message goes to
            // viewModel.deleteMessage in turn. Select appears only in the group form.
            BubbleMenu(menuOpen, { menuOpen = false }, listOfNotNull(
                "Odpovědět" to onGroupReply,
                (if (first.isPinned) "Odepnout" else "Připnout") to TogglePinFirstMediaAction(group, viewModel),
                "Přeložit vše" to TranslateMediaGroupAction(group, viewModel),
                if (enableLongPressMenu) "Vybrat" to onSelect else null,
                "Smazat" to { if (enableLongPressMenu) onDelete() else group.forEach { viewModel.deleteMessage(it) } }
            ))
        }
        // Time, status and reaction shown under the group are those of the last message only.
        BubbleFooter(group.last())
    }
    // A non-null viewerStart means the viewer is open at that image index, and closing it resets
    // the value to null.
    viewerStart?.let { start -> MediaViewer(images.map { it.content }, start) { viewerStart = null } }
}

/**
 * Delegates unchanged to CallLogRow.
 */
@Composable
fun CallLogBubble(msg: Message) {
    CallLogRow(msg)
}

/**
 * Delegates unchanged to VoicemailLogRow.
 */
@Composable
fun VoicemailLogBubble(msg: Message) {
    VoicemailLogRow(msg)
}

/**
 * The clip comes before background, so the color follows the 12 dp rounded corners:
 * primaryContainer for own messages, surfaceVariant for others.
 */
@Composable
private fun bubbleModifier(mine: Boolean): Modifier = Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(12.dp))
    .background(if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant)

@Composable
private fun BubbleMenu(open: Boolean, onClose: () -> Unit, entries: List<Pair<String, () -> Unit>>) {
    DropdownMenu(expanded = open, onDismissRequest = onClose) {
        // Each item closes the menu before running its action, so the action always starts with
        // the menu already dismissed.
        entries.forEach { (label, action) -> DropdownMenuItem(text = { Text(label) }, onClick = { onClose(); action() }) }
    }
}

/**
 * The reactions are offered in this order at the top of the single-message menu.
 */
private val reactionEmojis = listOf("👍", "❤️", "😂", "😮")

/**
 * A status missing from this map is shown as its raw string in the footer.
 */
private val statusLabels = mapOf("PENDING" to "⏳", "SENT" to "✓", "DELIVERED" to "✓✓", "READ" to "✓✓ Přečteno")

@Composable
private fun BubbleFooter(m: Message) {
    // timestamp is read as epoch milliseconds and formatted as 24-hour HH:mm in the device locale.
    val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(m.timestamp))
    // The status suffix is added only to own messages and carries a leading space.
    val status = if (m.isFromMe) " " + (statusLabels[m.status] ?: m.status) else ""
    // trim removes the leading space when reaction is null. An own SENT message at 14:05 shows
    // "14:05 ✓", or "👍 14:05 ✓" with a 👍 reaction.
    Text("${m.reaction.orEmpty()} $time$status".trim(), fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
