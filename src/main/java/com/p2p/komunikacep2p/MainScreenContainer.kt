/*
 * The home screen: known peers, groups and channels, refresh, the connection badge, the
 * create-group picker and the channel search dialog. Its rows and cards are the fragments beside
 * it in this package.
 */
package com.p2p.komunikacep2p

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.komunikacep2p.data.GroupProfile
import com.p2p.komunikacep2p.data.PeerProfile
import com.p2p.komunikacep2p.network.NetworkPayload
import com.p2p.komunikacep2p.nsd.NsdHelper
import com.p2p.komunikacep2p.ui.chat.ChatViewModel
import com.p2p.komunikacep2p.ui.chat.createGroup
import com.p2p.komunikacep2p.ui.chat.joinChannel
import com.p2p.komunikacep2p.ui.chat.searchChannels
import com.p2p.komunikacep2p.ui.chat.PeerExchangeData
import com.p2p.komunikacep2p.ui.chat.updatePeersFromNsd
import com.p2p.komunikacep2p.utils.appJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds the home screen from several view model flows: the active identity, known peers, groups
 * and channels found on the network. Three launched effects and one disposable effect keep NSD
 * registration, discovered peers, chat-open requests and the connection badge in step with the
 * outside world. The peer and group lists are filtered and split on every recomposition, then
 * drawn as the sections of one lazy list. Three boolean states each decide whether a dialog is
 * drawn after the main surface: create group, channel search or Bluetooth send.
 */
@Composable
fun MainScreenContainer(
    nsdHelper: NsdHelper,
    chatViewModel: ChatViewModel,
    onOpenPeerCard: (PeerProfile) -> Unit,
    onOpenMyProfile: () -> Unit,
    onOpenGroupChat: (String) -> Unit,
    onOpenPrivateChatByPeer: (PeerProfile) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as a State rather than a delegated value, so that registerNsdService can be handed the
    // holder itself.
    val identity = chatViewModel.activeIdentity.collectAsState()
    // Also kept as a State holder, because refreshPeers receives it as one.
    val knownPeers = chatViewModel.knownPeers.collectAsState(initial = emptyList())
    val groups by chatViewModel.groups.collectAsState(initial = emptyList())
    val foundChannels by chatViewModel.networkDiscoveredChannels.collectAsState()
    // The pull-to-refresh handler sets this to true before launching refreshPeers, which is given
    // this same holder.
    val isRefreshing = remember { mutableStateOf(false) }
    // Shows "Offline" only until the disposable effect below sets the real value during its first
    // run.
    val connectionType = remember { mutableStateOf("Offline") }
    val showCreateGroup = remember { mutableStateOf(false) }
    val showChannelSearchDialog = remember { mutableStateOf(false) }
    val showBluetoothDialog = remember { mutableStateOf(false) }

    // Keyed on the identity value, so registration runs again each time the active identity
    // changes. It is skipped when the context is not a MainActivity.
    LaunchedEffect(identity.value) { (context as? MainActivity)?.let { registerNsdService(it, identity) } }
    // Keeps collecting for as long as this nsdHelper stays in the composition. Each emitted peer
    // list is passed to the view model.
    LaunchedEffect(nsdHelper) { nsdHelper.discoveredPeers.collect { chatViewModel.updatePeersFromNsd(it) } }
    // Every peer emitted on this flow opens a private chat with that peer.
    LaunchedEffect(chatViewModel) { chatViewModel.openChatRequests.collect { onOpenPrivateChatByPeer(it) } }
    // Keyed on the context, so the callback is set up again when the context changes. The object
    // returned at the end is the effect's dispose result.
    DisposableEffect(context) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = ConnectionStatusNetworkCallback(cm, connectionType)
        // Reads the current transport once before registering, so the badge is correct as soon as
        // the screen appears.
        updateConnectionType(cm, connectionType)
        cm.registerDefaultNetworkCallback(callback)
        NetworkCallbackDisposable(cm, callback)
    }

    // Deleted peers are dropped here, so they appear in no section and not in the member picker
    // either.
    val peers = knownPeers.value.filter { !it.isDeleted }
    // A peer that is a friend or on my list shows in the favourites grid and also as a row under
    // Kontakty.
    val favourites = peers.filter { it.isFriend || it.isInMyList }
    // Splits by isChannel, keeping order. For example, groups [A(channel), B, C] give channels [A]
    // and plainGroups [B, C].
    val (channels, plainGroups) = groups.partition { it.isChannel }
    // These renderers are rebuilt on each recomposition, so each one indexes into the current
    // filtered list. The group and channel click handlers pass on only the groupId.
    val peerRows = PeerListItem(peers, onOpenPrivateChatByPeer, onOpenPeerCard, chatViewModel)
    val groupCards = GroupListItem(plainGroups, chatViewModel, { onOpenGroupChat(it.groupId) }, context)
    val channelCards = ChannelListItem(channels, chatViewModel) { onOpenGroupChat(it.groupId) }

    Surface(color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight takes up the spare width, which pushes the badge and the buttons to
                // the right edge.
                Text("Komunikace P2P", modifier = Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.primaryContainer) {
                    Text(connectionType.value, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), fontSize = 11.sp)
                }
                // Each of the first three buttons only sets a flag. The matching dialog is drawn
                // below this surface while its flag is true.
                IconButton(onClick = { showBluetoothDialog.value = true }) { Icon(Icons.Default.Bluetooth, contentDescription = "Bluetooth") }
                IconButton(onClick = { showChannelSearchDialog.value = true }) { Icon(Icons.Default.Search, contentDescription = "Hledat kanály") }
                IconButton(onClick = { showCreateGroup.value = true }) { Icon(Icons.Default.Add, contentDescription = "Nová skupina") }
                IconButton(onClick = onOpenMyProfile) { Icon(Icons.Default.Person, contentDescription = "Můj profil") }
            }
            // The flag is set to true before the coroutine starts, so the indicator appears at
            // once. refreshPeers gets the same holder.
            PullToRefreshBox(
                isRefreshing = isRefreshing.value,
                onRefresh = {
                    isRefreshing.value = true
                    scope.launch { refreshPeers(nsdHelper, knownPeers, chatViewModel, isRefreshing) }
                },
                modifier = Modifier.fillMaxSize().testTag("main_list")
            ) {
                // Sections come in this order: favourites (only when there are any), contacts,
                // groups, then channels.
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    if (favourites.isNotEmpty()) {
                        item { SectionTitle("Oblíbení") }
                        item {
                            // The grid is nested in a vertically scrolling LazyColumn item, so it
                            // needs a bounded height. Without the 240 dp cap it would be measured
                            // with an infinite height, which Compose rejects.
                            LazyVerticalGrid(columns = GridCells.Fixed(3), modifier = Modifier.heightIn(max = 240.dp)) {
                                // Each favourite takes one of the three columns and is keyed by
                                // its peerId.
                                items(
                                    favourites.size,
                                    key = PeerGridKeyAt({ (it as PeerProfile).peerId }, favourites),
                                    span = PeerGridSpanAt({ _, _ -> GridItemSpan(1) }, favourites),
                                    contentType = PeerGridContentTypeAt(PeerGridNullContentType, favourites)
                                ) { index ->
                                    val peer = favourites[index]
                                    // Tapping the card body opens the peer card, while the 💬
                                    // button opens the private chat.
                                    Card(modifier = Modifier.padding(4.dp)) {
                                        Column(modifier = Modifier.fillMaxWidth().clickable(onClick = PeerClick(onOpenPeerCard, peer)).padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                            Text(peer.name, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                                            TextButton(onClick = OpenChatClick(onOpenPrivateChatByPeer, peer)) { Text("💬") }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // This title is always present, even when the peer list is empty.
                    item { SectionTitle("Kontakty") }
                    // The placeholder row appears only when no undeleted peers remain.
                    if (peers.isEmpty()) item { Text("Zatím žádní známí uživatelé. Stáhněte dolů pro obnovení.", fontSize = 12.sp) }
                    // Keys are peer ids. Each row is drawn by PeerListItem, called with the item
                    // scope and the index.
                    items(peers.size, key = PeerListKeyAt({ (it as PeerProfile).peerId }, peers), contentType = PeerListContentTypeAt(PeerListNullContentType, peers)) { peerRows(this, it) }
                    if (plainGroups.isNotEmpty()) item { SectionTitle("Skupiny") }
                    // nonNull makes the index the key whenever the key function gives null. The
                    // with block brings groupCards into scope so that its LazyItemScope extension
                    // invoke can be called.
                    items(plainGroups.size, key = GroupItemKey({ it.groupId }, plainGroups).nonNull(), contentType = GroupContentType({ "group" }, plainGroups)) { i -> with(groupCards) { invoke(i) } }
                    if (channels.isNotEmpty()) item { SectionTitle("Kanály") }
                    // Channels use the same pattern as groups, with their own renderer and a
                    // "channel" content type.
                    items(channels.size, key = ChannelItemKey({ it.groupId }, channels).nonNull(), contentType = ChannelContentType({ "channel" }, channels)) { i -> with(channelCards) { invoke(i) } }
                }
            }
        }
    }

    // All of the dialog's state is remembered inside this branch, so it is forgotten when the
    // dialog closes. Name, channel flag and selection therefore start empty each time it opens.
    if (showCreateGroup.value) {
        var name by remember { mutableStateOf("") }
        var isChannel by remember { mutableStateOf(false) }
        // PeerCheckItem reads and writes this set. The confirm button passes it to createGroup as
        // the member ids.
        val selectedMemberIds = remember { mutableStateOf<Set<String>>(emptySet()) }
        val picker = PeerCheckItem(peers, selectedMemberIds)
        // Confirm is enabled only while the name is not blank, and it sends the trimmed name. Both
        // confirm and dismiss close the dialog.
        AlertDialog(
            onDismissRequest = { showCreateGroup.value = false },
            title = { Text(if (isChannel) "Nový kanál" else "Nová skupina") },
            text = {
                Column {
                    OutlinedTextField(value = name, onValueChange = { name = it }, placeholder = { Text("Název") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    // The row and the checkbox both flip isChannel, so tapping the label toggles
                    // it too. The title switches between channel and group wording to match.
                    Row(modifier = Modifier.clickable { isChannel = !isChannel }, verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = isChannel, onCheckedChange = { isChannel = it })
                        Text("Kanál (píší jen administrátoři)", fontSize = 12.sp)
                    }
                    // This is bounded for the same reason as the favourites grid, because it sits
                    // inside a dialog's content column.
                    LazyColumn(modifier = Modifier.heightIn(max = 300.dp)) {
                        items(peers.size, key = ItemKeyAt({ (it as PeerProfile).peerId }, peers), contentType = ItemContentTypeAt(DefaultItemContentType, peers)) { picker(this, it) }
                    }
                }
            },
            confirmButton = {
                Button(enabled = name.isNotBlank(), onClick = {
                    chatViewModel.createGroup(name.trim(), selectedMemberIds.value, isChannel)
                    showCreateGroup.value = false
                }) { Text("Vytvořit") }
            },
            dismissButton = { TextButton(onClick = { showCreateGroup.value = false }) { Text("Zrušit") } }
        )
    }

    // The list shows whatever foundChannels holds right now. The Hledat button only asks the view
    // model to search with the trimmed query, and the query resets each time the dialog reopens.
    if (showChannelSearchDialog.value) {
        var query by remember { mutableStateOf("") }
        // Widened to List<Any?> to match the element type that GroupCardItem takes.
        val found: List<Any?> = foundChannels
        // The search dialog's flag is passed to the card renderer, so the card can close the
        // dialog itself.
        val foundCards = GroupCardItem(found, chatViewModel, context, { onOpenGroupChat(it.groupId) }, showChannelSearchDialog)
        AlertDialog(
            onDismissRequest = { showChannelSearchDialog.value = false },
            title = { Text("Hledat kanály") },
            text = {
                Column {
                    OutlinedTextField(value = query, onValueChange = { query = it }, placeholder = { Text("Název kanálu") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    LazyColumn(modifier = Modifier.heightIn(max = 300.dp)) {
                        // Each found item is cast to GroupProfile to get its key, and the index is
                        // used when the key is null.
                        items(found.size, key = ItemsKeyAt({ (it as GroupProfile).groupId }, found).nonNull(), contentType = ItemsContentTypeAt(NullContentType, found)) { foundCards(this, it) }
                    }
                }
            },
            confirmButton = { Button(onClick = { chatViewModel.searchChannels(query.trim()) }) { Text("Hledat") } },
            dismissButton = { TextButton(onClick = { showChannelSearchDialog.value = false }) { Text("Zavřít") } }
        )
    }

    if (showBluetoothDialog.value) {
        // The paired devices are read once each time the dialog opens, not on every recomposition.
        val devices = remember { pairedDevices(context) }
        AlertDialog(
            onDismissRequest = { showBluetoothDialog.value = false },
            title = { Text("Odeslat přes Bluetooth") },
            text = {
                Column {
                    // The message and the device buttons come from the same list, so one of them
                    // is empty whenever the other shows.
                    if (devices.isEmpty()) Text("Žádná spárovaná zařízení")
                    // Each click closes the dialog first and then sends on the IO dispatcher, so
                    // the send does not block the UI thread.
                    devices.forEach { (device, label) ->
                        TextButton(onClick = {
                            showBluetoothDialog.value = false
                            scope.launch(Dispatchers.IO) {
                                // Only SecurityException is caught here, and it is just printed.
                                // Any other exception from the send is not handled in this block.
                                try { sendBluetoothPayload(chatViewModel, device, bluetoothSignal(chatViewModel), context) } catch (e: SecurityException) { e.printStackTrace() }
                            }
                        }) { Text(label) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showBluetoothDialog.value = false }) { Text("Zavřít") } }
        )
    }
}

@Composable
private fun SectionTitle(text: String) {
    // A small bold heading in the primary colour, used for each section of the main list.
    Text(text, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
}

/**
 * Wraps a key function so that a null key falls back to the index. For example, a null key for
 * index 2 becomes the key 2.
 */
private fun ((Int) -> Any?).nonNull(): (Int) -> Any = { this(it) ?: it }

/** Paired devices with their names; without the Bluetooth permission the list is empty. */
private fun pairedDevices(context: Context): List<Pair<BluetoothDevice, String>> = try {
    // If there is no Bluetooth manager, adapter or bonded set, the result is an empty list. A
    // device with no name is labelled by its address.
    context.getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices.orEmpty().map { it to (it.name ?: it.address) }
} catch (e: SecurityException) {
    // The message and the device buttons come from the same list, so one of them is empty whenever
    // the other shows.
    emptyList()
}

/** The KEY_EXCHANGE that introduces this identity to a paired device. */
private fun bluetoothSignal(vm: ChatViewModel): NetworkPayload {
    val me = vm.activeIdentity.value
    // When there is no active identity, every profile field is sent as an empty string and the
    // role defaults to "Běžný Uživatel".
    val data = PeerExchangeData(vm.myPublicKey, me?.bio ?: "", me?.country ?: "", me?.socialLinks ?: "", me?.role ?: "Běžný Uživatel")
    // The exchange data is serialized with appJson into the payload body, together with this
    // user's id and server port.
    return NetworkPayload("KEY_EXCHANGE", vm.myUserId, vm.myServerPort, appJson.encodeToString(PeerExchangeData.serializer(), data))
}

@Composable
fun ColumnScope.GroupCardContent(
    group: GroupProfile,
    viewModel: ChatViewModel,
    context: Context,
    onGroupClick: (GroupProfile) -> Unit,
    showChannelSearchDialog: MutableState<Boolean>
) {
    // Channels get the full channel card with its click and dialog handling. Other groups show the
    // stored name with a member count of 0.
    if (group.isChannel) with(GroupChannelCard(group, viewModel, context, { onGroupClick(group) }, showChannelSearchDialog)) { invoke() }
    else GroupCardBody(group, 0, group.name)
}

@Composable
fun ColumnScope.GroupCardBody(group: GroupProfile, memberCount: Int, groupName: String) {
    Column(modifier = Modifier.padding(16.dp)) {
        // A blank name falls back to the group's stored name. This is why a card whose loader has
        // not yet called back shows group.name and "Členů: 0".
        Text(groupName.ifBlank { group.name }, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text("Členů: $memberCount", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun ColumnScope.GroupCardBodyDetailed(
    group: GroupProfile,
    isCreator: Boolean,
    memberCount: Int,
    onGroupClick: (GroupProfile) -> Unit,
    context: Context,
    showMenu: MutableState<Boolean>,
    groupName: String,
    viewModel: ChatViewModel
) {
    // Menu actions launch on this scope, which belongs to this composable's place in the
    // composition.
    val scope = rememberCoroutineScope()
    Row(modifier = Modifier.padding(end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The explicit receiver is needed because GroupCardBody is a ColumnScope extension and
        // this call sits inside a Row.
        this@GroupCardBodyDetailed.GroupCardBody(group, memberCount, groupName)
        // The spacer takes the free width, which keeps the menu button at the end of the row.
        Spacer(modifier = Modifier.weight(1f))
        // Only the group's creator sees the options menu.
        if (isCreator) Box {
            IconButton(onClick = { showMenu.value = true }) { Icon(Icons.Default.MoreVert, contentDescription = "Možnosti") }
            DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                DropdownMenuItem(text = { Text("Otevřít") }, onClick = { showMenu.value = false; onGroupClick(group) })
                // Toggles the setting. Any positive value is switched off (0), and 0 is switched
                // to 24 * 60 = 1440 minutes. For example, 60 gives 0 and the label "Vypnout
                // automatické mazání".
                val autoDelete = if (group.autoDeleteMinutes > 0) 0 else 24 * 60
                DropdownMenuItem(text = { Text(if (autoDelete > 0) "Automatické mazání: 24 h" else "Vypnout automatické mazání") }, onClick = {
                    showMenu.value = false
                    scope.launch(Dispatchers.IO) { viewModel.groupDao.updateAutoDelete(group.groupId, autoDelete) }
                })
                // The toast is shown straight away, before the delete launched on IO has finished.
                DropdownMenuItem(text = { Text("Smazat skupinu") }, onClick = {
                    showMenu.value = false
                    scope.launch(Dispatchers.IO) { viewModel.groupDao.deleteGroup(group.groupId) }
                    Toast.makeText(context, "Skupina ${group.name} smazána", Toast.LENGTH_SHORT).show()
                })
            }
        }
    }
}

/** Loads the group's name and member count off the main thread for a group card. */
suspend fun loadGroupInfo(viewModel: ChatViewModel, group: GroupProfile, onNameLoaded: (String) -> Unit, onMembersLoaded: (Int) -> Unit) {
    // Both DAO reads run on the IO dispatcher. The name falls back to group.name when getGroup
    // returns null, and the count is the size of the member list.
    val (name, count) = withContext(Dispatchers.IO) {
        (viewModel.groupDao.getGroup(group.groupId)?.name ?: group.name) to viewModel.groupDao.getGroupMembersSync(group.groupId).size
    }
    // The callbacks run after withContext returns, back on the caller's context, with the name
    // first and the count second.
    onNameLoaded(name)
    onMembersLoaded(count)
}

/**
 * Delegates unchanged to loadGroupInfo, so both list item types load the same data.
 */
suspend fun loadGroupInfoDetailed(viewModel: ChatViewModel, group: GroupProfile, onNameLoaded: (String) -> Unit, onMembersLoaded: (Int) -> Unit) =
    loadGroupInfo(viewModel, group, onNameLoaded, onMembersLoaded)

/** Click handler of a found channel's join button. */
fun channelSearchClick(
    viewModel: ChatViewModel,
    channel: GroupProfile,
    context: Context,
    onGroupClick: (String) -> Unit,
    showChannelSearchDialog: MutableState<Boolean>
): () -> Unit = {
    joinChannel(viewModel, channel)
    Toast.makeText(context, "Žádost o připojení ke kanálu '${channel.name}' odeslána", Toast.LENGTH_SHORT).show()
    showChannelSearchDialog.value = false
    onGroupClick(channel.groupId)
}

/** Names the transport of the active network, or "Offline" when there is none. */
fun updateConnectionType(cm: ConnectivityManager, connectionType: MutableState<String>) {
    // When the active network or its capabilities are missing, caps is null and the badge reads
    // "Offline".
    val caps = cm.getNetworkCapabilities(cm.activeNetwork)
    // The first matching transport wins, checked in this order. A network that reports both Wi-Fi
    // and VPN shows "Wi-Fi", and one with none of the four transports shows "Offline".
    connectionType.value = when {
        caps == null -> "Offline"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobilní data"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
        else -> "Offline"
    }
}
