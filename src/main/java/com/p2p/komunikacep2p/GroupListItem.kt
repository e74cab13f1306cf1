/*
 * Draws one group row of a lazy list as a clickable card, with extra detail and actions for the
 * group's creator. invoke looks up the group by index and works out whether the current user
 * created it. It keeps the name, member count and a menu flag in remembered state. A launched
 * effect keyed on the group id fills the name and count through callbacks. Everything goes to
 * GroupCardBodyDetailed, along with the click handler, the Android Context and the view model.
 */
package com.p2p.komunikacep2p

import android.content.Context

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

class GroupListItem(
    private val items: List<GroupProfile>,
    private val viewModel: ChatViewModel,
    private val onGroupClick: (GroupProfile) -> Unit,
    private val context: Context
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Any index outside items throws IndexOutOfBoundsException.
        val group = items[index]
        // This is recomputed on every recomposition by comparing the group's createdBy with the id
        // returned by the view model.
        val isCreator = group.createdBy == viewModel.myUserId
        // The state is remembered per item and handed to the body, which opens and closes the menu.
        val showMenu = remember { mutableStateOf(false) }
        var groupName by remember { mutableStateOf("") }
        var memberCount by remember { mutableIntStateOf(0) }

        // Reloads the group's name and member count whenever the group id changes
        LaunchedEffect(group.groupId) {
            // Each callback assigns remembered state, which triggers a recomposition of this card.
            loadGroupInfoDetailed(viewModel, group, onNameLoaded = { groupName = it }, onMembersLoaded = { memberCount = it })
        }

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .clickable { onGroupClick(group) },
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
        ) {
            // The body receives the current state values and the collaborators it needs for its
            // own actions.
            GroupCardBodyDetailed(group, isCreator, memberCount, onGroupClick, context, showMenu, groupName, viewModel)
        }
    }
}
