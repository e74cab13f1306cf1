/*
 * Renders one entry of a lazy groups list as a full-width card with 6 dp vertical padding and the
 * theme's surfaceVariant color. It passes the view model, context, click callback and shared
 * dialog state on to GroupCardContent, which lays out the inside. The list builds one instance and
 * calls invoke once per index.
 */
package com.p2p.komunikacep2p

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.p2p.komunikacep2p.data.GroupProfile
import com.p2p.komunikacep2p.ui.chat.ChatViewModel

/** Item content of the groups list: one card per group. */
class GroupCardItem(
    private val items: List<Any?>,
    private val viewModel: ChatViewModel,
    private val context: Context,
    private val onGroupClick: (GroupProfile) -> Unit,
    private val showChannelSearchDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, and the cast throws ClassCastException if that entry is
        // not a GroupProfile.
        val group = items[index] as GroupProfile
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 6.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant
            ),
            content = {
                GroupCardContent(group, viewModel, context, onGroupClick, showChannelSearchDialog)
            }
        )
    }
}
