/*
 * The home screen: known peers, groups and channels, refresh, the connection badge, the
 * create-group picker and the channel search dialog. Its rows and cards are the fragments beside
 * it in this package.
 */
package com.p2p.komunikacep2p

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.p2p.komunikacep2p.data.GroupProfile
import com.p2p.komunikacep2p.data.PeerProfile
import com.p2p.komunikacep2p.nsd.NsdHelper
import com.p2p.komunikacep2p.ui.chat.ChatViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun MainScreenContainer(
    nsdHelper: NsdHelper,
    chatViewModel: ChatViewModel,
    onOpenPeerCard: (PeerProfile) -> Unit,
    onOpenMyProfile: () -> Unit,
    onOpenGroupChat: (String) -> Unit,
    onOpenPrivateChatByPeer: (PeerProfile) -> Unit
) {
    TODO("pending #5")
}

@Composable
fun ColumnScope.GroupCardContent(
    group: GroupProfile,
    viewModel: ChatViewModel,
    context: Context,
    onGroupClick: (GroupProfile) -> Unit,
    showChannelSearchDialog: MutableState<GroupProfile?>
) {
    TODO("pending #5")
}

@Composable
fun ColumnScope.GroupCardBody(group: GroupProfile, memberCount: Int, groupName: String) {
    TODO("pending #5")
}

@Composable
fun ColumnScope.GroupCardBodyDetailed(
    group: GroupProfile,
    isCreator: Boolean,
    memberCount: Int,
    onGroupClick: (GroupProfile) -> Unit,
    context: Context,
    showMenu: Boolean,
    groupName: String,
    viewModel: ChatViewModel
) {
    TODO("pending #5")
}

/** Loads the group's name and member count off the main thread for a group card. */
suspend fun GroupLoadEffect(viewModel: ChatViewModel, group: GroupProfile, onNameLoaded: (String) -> Unit, onMembersLoaded: (Int) -> Unit) {
    val (name, count) = withContext(Dispatchers.IO) {
        (viewModel.groupDao.getGroup(group.groupId)?.name ?: group.name) to viewModel.groupDao.getGroupMembersSync(group.groupId).size
    }
    onNameLoaded(name)
    onMembersLoaded(count)
}

suspend fun GroupLoadEffectDetailed(viewModel: ChatViewModel, group: GroupProfile, onNameLoaded: (String) -> Unit, onMembersLoaded: (Int) -> Unit) =
    GroupLoadEffect(viewModel, group, onNameLoaded, onMembersLoaded)

/** Click handler of a found channel's join button. */
fun channelSearchClick(
    viewModel: ChatViewModel,
    channel: GroupProfile,
    context: Context,
    onGroupClick: (String) -> Unit,
    showChannelSearchDialog: MutableState<Boolean>
): () -> Unit = {
    com.p2p.komunikacep2p.ui.chat.joinChannel(viewModel, channel)
    android.widget.Toast.makeText(context, "Žádost o připojení ke kanálu '${channel.name}' odeslána", android.widget.Toast.LENGTH_SHORT).show()
    showChannelSearchDialog.value = false
    onGroupClick(channel.groupId)
}

/** Names the transport of the active network, or "Offline" when there is none. */
fun updateConnectionType(cm: ConnectivityManager, connectionType: MutableState<String>) {
    val caps = cm.getNetworkCapabilities(cm.activeNetwork)
    connectionType.value = when {
        caps == null -> "Offline"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobilní data"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
        else -> "Offline"
    }
}
