/*
 * Renders one row of a lazy group list as a clickable card. The invoke extension runs in a
 * LazyItemScope and picks the group at the given index. It keeps the group name and member count
 * in remembered state, and a launched effect keyed on the group id fills that state through the
 * two callbacks. GroupCardBody then draws the values. A click on the card passes the whole group
 * to onGroupClick.
 */
package com.p2p.komunikacep2p

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.p2p.komunikacep2p.data.GroupProfile
import com.p2p.komunikacep2p.ui.chat.ChatViewModel

class ChannelListItem(
    private val items: List<GroupProfile>,
    private val viewModel: ChatViewModel,
    private val onGroupClick: (GroupProfile) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must come from a lazy list sized to items, because any other index throws
        // IndexOutOfBoundsException.
        val group = items[index]
        // These start as an empty name and zero members, so the card shows those values until the
        // loader's callbacks assign real ones.
        var groupName by remember { mutableStateOf("") }
        var memberCount by remember { mutableIntStateOf(0) }

        // Reloads the group's name and member count whenever the group id changes
        LaunchedEffect(group.groupId) {
            // The lambdas write into remembered state, so each callback makes the card recompose
            // with the new value.
            loadGroupInfo(viewModel, group, onNameLoaded = { groupName = it }, onMembersLoaded = { memberCount = it })
        }

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .clickable { onGroupClick(group) },
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
        ) {
            // This receives the current state values and is redrawn whenever either callback
            // changes them.
            GroupCardBody(group, memberCount, groupName)
        }
    }
}
