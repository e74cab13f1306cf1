/*
 * Draws a card for one group channel inside an existing column: a bold name with a "Kanal" badge,
 * an optional description and a right-aligned button. The constructor holds the channel, view
 * model, context, group-click callback and dialog state, and the ColumnScope invoke operator reads
 * them during composition. The button's click handler comes from channelSearchClick, which
 * receives all five values.
 */
package com.p2p.komunikacep2p

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.komunikacep2p.data.GroupProfile
import com.p2p.komunikacep2p.ui.chat.ChatViewModel

class GroupChannelCard(
    private val channel: GroupProfile,
    private val viewModel: ChatViewModel,
    private val context: Context,
    private val onGroupClick: (String) -> Unit,
    private val showChannelSearchDialog: MutableState<Boolean>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the name all leftover width, which pushes the badge to the
                // row's right edge.
                Text(text = channel.name, modifier = Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.primaryContainer) {
                    Text(text = "Kanal", modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), fontSize = 11.sp, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
                }
            }
            // The spacer sits inside the check, so a blank description leaves no extra 4dp gap.
            if (channel.description.isNotBlank()) { Spacer(modifier = Modifier.height(4.dp)); Text(text = channel.description, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) }
            Spacer(modifier = Modifier.height(12.dp))
            // The handler is rebuilt only when one of the four keys changes. Otherwise the same
            // lambda is reused on every recomposition.
            val onClick = remember(viewModel, channel, context, onGroupClick) { channelSearchClick(viewModel, channel, context, onGroupClick, showChannelSearchDialog) }
            Button(onClick = onClick, modifier = Modifier.align(Alignment.End), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp)) { Text("Sluiti", fontSize = 13.sp) }
        }
    }
}
