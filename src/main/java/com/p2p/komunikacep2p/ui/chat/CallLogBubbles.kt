/*
 * Chat rows for calls: a centred call-log line (direction icon, the CALL_LOG text, time; red when
 * the call was missed or rejected) and a voicemail bubble that plays the recorded file.
 */
package com.p2p.komunikacep2p.ui.chat

import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallMade
import androidx.compose.material.icons.filled.CallReceived
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.p2p.komunikacep2p.data.Message
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A new formatter is built on each call, which renders the timestamp as 24-hour hours and minutes
 * in the default locale.
 */
private fun callLogTime(msg: Message): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(msg.timestamp))

@Composable
internal fun CallLogRow(msg: Message) {
    // Finished calls carry their duration after "·"; the other texts are missed or rejected calls.
    val failed = !msg.content.contains("·")
    // The line is centred across the full width whatever the direction, unlike the voicemail
    // bubble.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Row(
            modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.surfaceVariant)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The arrow shows the direction from isFromMe, and the tint shows the outcome. For
            // example, a text containing "·" is tinted with the primary colour, and a text without
            // it is tinted with the error colour.
            Icon(
                if (msg.isFromMe) Icons.Filled.CallMade else Icons.Filled.CallReceived, contentDescription = null,
                tint = if (failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                modifier = Modifier.size(16.dp)
            )
            Spacer(Modifier.width(6.dp))
            // The time follows the CALL_LOG text after two spaces.
            Text("${msg.content}  ${callLogTime(msg)}", style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
internal fun VoicemailLogRow(msg: Message) {
    // The player is remembered per message id, so a different message shown in the same place
    // starts with no player.
    val player = remember(msg.id) { mutableStateOf<MediaPlayer?>(null) }
    // The player is released when the row leaves composition or the message id changes, so sound
    // never outlives its bubble.
    DisposableEffect(msg.id) { onDispose { player.value?.release(); player.value = null } }
    Box(Modifier.fillMaxWidth(), contentAlignment = if (msg.isFromMe) Alignment.CenterEnd else Alignment.CenterStart) {
        Row(
            modifier = Modifier.clip(RoundedCornerShape(16.dp))
                .background(if (msg.isFromMe) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A tap while playing stops and releases the player, and a tap while idle builds a new
            // player.
            IconButton(onClick = {
                val current = player.value
                if (current != null) {
                    current.release()
                    player.value = null
                } else {
                    player.value = try {
                        MediaPlayer().apply {
                            // The message content is used as the data source path of the
                            // recording.
                            setDataSource(msg.content)
                            // At the natural end the player releases itself and clears the state,
                            // so the icon returns to Play.
                            setOnCompletionListener { it.release(); player.value = null }
                            prepare()
                            start()
                        }
                    } catch (e: Exception) {
                        // Any failure in setting the source, preparing or starting leaves no
                        // player, so the button still shows Play.
                        null
                    }
                }
            }) {
                // The icon follows the player state: Stop while a player exists, Play otherwise.
                Icon(if (player.value != null) Icons.Filled.Stop else Icons.Filled.PlayArrow, contentDescription = null)
            }
            // The label is fixed text plus the message time; the file path itself is never shown.
            Text("Hlasový vzkaz  ${callLogTime(msg)}", style = MaterialTheme.typography.bodyMedium)
        }
    }
}
