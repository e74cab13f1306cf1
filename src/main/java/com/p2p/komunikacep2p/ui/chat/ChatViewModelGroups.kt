/*
 * Groups and channels on the sending side: create with invites (the AES key encrypted for each
 * member), add members, group messages (compressed, AES-encrypted, media as file bytes), edit,
 * forward, pin, sync, channel search and join. The receiving side is in the handlers beside it.
 */
package com.p2p.komunikacep2p.ui.chat

import androidx.lifecycle.viewModelScope
import com.p2p.komunikacep2p.data.GroupMember
import com.p2p.komunikacep2p.data.GroupProfile
import com.p2p.komunikacep2p.data.Message
import com.p2p.komunikacep2p.data.PeerProfile
import com.p2p.komunikacep2p.network.GroupInviteData
import com.p2p.komunikacep2p.network.NetworkPayload
import com.p2p.komunikacep2p.utils.CompressionHelper
import com.p2p.komunikacep2p.utils.appJson
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * For these message types, content holds a local file path rather than text.
 */
private val GROUP_MEDIA_TYPES = setOf("VOICE", "FILE", "VIDEO", "IMAGE")

/** Content as decryptGroupMessage reads it: the file's bytes for media, compressed, then AES. */
internal fun ChatViewModel.encryptGroupContent(msg: Message, aesKey: String): String {
    // The file at that path is read in full, so the encrypted payload carries the media bytes
    // themselves.
    val raw = if (msg.type in GROUP_MEDIA_TYPES) File(msg.content).readBytes() else msg.content.toByteArray()
    return cryptoManager.encryptWithAesKey(CompressionHelper.compress(raw), aesKey)
}

/** The creator is the admin; in a channel only admins post, everyone else only reads. */
internal fun ChatViewModel.isGroupAdmin(group: GroupProfile, members: List<GroupMember>): Boolean =
    group.createdBy == myUserId || members.any { it.peerId == myUserId && it.role == "ADMIN" }

/**
 * Skips this user, blocked peers, unknown peers and peers with no stored IP. Send results are not
 * checked.
 */
internal suspend fun ChatViewModel.sendToMembers(groupId: String, payload: NetworkPayload) {
    for (m in groupDao.getGroupMembersSync(groupId)) {
        if (m.peerId == myUserId) continue
        val p = peerProfileDao.getPeer(m.peerId)
        if (p != null && !p.isBlocked && p.lastKnownIp.isNotBlank()) sendPayloadToPeer(p.peerId, p.lastKnownIp, p.lastKnownPort, payload)
    }
}

/**
 * A member row is inserted even when the peer is unknown or has no public key. In those cases no
 * invite is sent.
 */
private suspend fun ChatViewModel.inviteMembers(group: GroupProfile, memberIds: Set<String>) {
    for (id in memberIds) {
        if (id == myUserId) continue
        groupDao.insertMember(GroupMember(group.groupId, id, if (group.isChannel) "FOLLOWER" else "MEMBER"))
        val peer = peerProfileDao.getPeer(id) ?: continue
        if (peer.publicKeyBase64.isBlank()) continue
        val encryptedKey = cryptoManager.encryptData(group.groupAesKeyBase64.toByteArray(), peer.publicKeyBase64)
        // The profile copy has its AES key blanked. The key travels only inside encryptedKey,
        // encrypted with the member's public key.
        val data = appJson.encodeToString(GroupInviteData.serializer(), GroupInviteData(group.copy(groupAesKeyBase64 = ""), encryptedKey))
        sendPayloadToPeer(id, peer.lastKnownIp, peer.lastKnownPort, NetworkPayload("GROUP_INVITE", myUserId, myServerPort, data))
    }
}

fun ChatViewModel.createGroup(name: String, memberIds: Set<String>, isChannel: Boolean) {
    viewModelScope.launch(Dispatchers.IO) {
        // The new group gets a random id and a fresh AES key, and the current user is recorded as
        // its creator.
        val group = GroupProfile(UUID.randomUUID().toString(), name.trim(), cryptoManager.generateAesKey(), myUserId, System.currentTimeMillis(), isChannel)
        groupDao.insertGroup(group)
        groupDao.insertMember(GroupMember(group.groupId, myUserId, "ADMIN"))
        inviteMembers(group, memberIds)
        // The tracker receives the channel with its AES key blanked.
        if (isChannel) trackerClient.registerChannelOnTracker(trackerHost, trackerPort, group.copy(groupAesKeyBase64 = ""))
    }
}

fun ChatViewModel.addMembers(groupId: String, ids: Set<String>) {
    viewModelScope.launch(Dispatchers.IO) { groupDao.getGroup(groupId)?.let { inviteMembers(it, ids) } }
}

fun ChatViewModel.sendGroupMessage(
    groupId: String, content: String, type: String = "TEXT", fileName: String? = null,
    replyToText: String? = null, replyToMediaUrl: String? = null
) {
    viewModelScope.launch(Dispatchers.IO) {
        val group = groupDao.getGroup(groupId)
        // A post to a channel by a non-admin is dropped silently, and nothing is stored.
        if (group == null || group.isChannel && !isGroupAdmin(group, groupDao.getGroupMembersSync(groupId))) return@launch
        val now = System.currentTimeMillis()
        // Example: with autoDeleteMinutes set to 10, expiresAt is now + 600,000 ms.
        val msg = Message(
            UUID.randomUUID().toString(), myUserId, groupId, content.trim(), now, true, type, "SENT", fileName,
            expiresAt = if (group.autoDeleteMinutes > 0) now + group.autoDeleteMinutes * 60_000L else null,
            groupId = groupId, replyToText = replyToText, replyToMediaUrl = replyToMediaUrl
        )
        // The local row keeps the plain content. Only the copy sent to members is encrypted.
        messageDao.insertMessage(msg)
        sendGroupCopy(msg, group.groupAesKeyBase64)
    }
}

private suspend fun ChatViewModel.sendGroupCopy(msg: Message, aesKey: String) {
    // Only content is encrypted. The message's other fields are sent as plain JSON.
    val data = appJson.encodeToString(Message.serializer(), msg.copy(content = encryptGroupContent(msg, aesKey)))
    sendToMembers(msg.groupId ?: return, NetworkPayload("GROUP_MESSAGE", myUserId, myServerPort, data))
}

/** An edit replaces the row here and, sent again under the same id, at the members. */
fun ChatViewModel.editMessage(msg: Message, newText: String) {
    viewModelScope.launch(Dispatchers.IO) {
        val edited = msg.copy(content = newText.trim())
        messageDao.updateMessage(edited)
        // A message without a group is updated only locally.
        groupDao.getGroup(msg.groupId ?: return@launch)?.let { sendGroupCopy(edited, it.groupAesKeyBase64) }
    }
}

/** Sends copies of the messages to a group or to a peer. */
fun ChatViewModel.forwardMessages(msgs: List<Message>, group: GroupProfile?, peer: PeerProfile?) {
    // If both a group and a peer are given, each message goes to both. The reply fields are not
    // carried over.
    for (m in msgs) {
        if (group != null) sendGroupMessage(group.groupId, m.content, m.type, m.fileName)
        if (peer != null) sendMessage(peer.peerId, peer.lastKnownIp, peer.lastKnownPort, m.content, m.type, m.fileName)
    }
}

fun ChatViewModel.syncGroupMessages(groupId: String) {
    viewModelScope.launch(Dispatchers.IO) { ChatViewModelSyncGroupMessagesCoroutine(groupId, this@syncGroupMessages)() }
}

fun ChatViewModel.searchChannels(query: String) {
    // The list is cleared synchronously, before any reply can arrive.
    _networkDiscoveredChannels.value = emptyList()
    viewModelScope.launch(Dispatchers.IO) {
        val request = NetworkPayload("SEARCH_CHANNELS", myUserId, myServerPort, query)
        for (p in peerProfileDao.getAllPeersSync()) {
            // Each peer is sent the request in its own child coroutine, so a slow peer does not
            // hold up the rest.
            if (!p.isBlocked && p.lastKnownIp.isNotBlank()) launch { sendPayloadToPeer(p.peerId, p.lastKnownIp, p.lastKnownPort, request) }
        }
        if (trackerHost.isNotBlank()) {
            val found = trackerClient.searchChannelsOnTracker(trackerHost, trackerPort, query)
            // Only channels with a new groupId are added. Example: if the list has A and the
            // tracker returns A and B, only B is added.
            _networkDiscoveredChannels.update { cur -> cur + found.filter { c -> cur.none { it.groupId == c.groupId } } }
        }
    }
}

/** Asks the channel's creator to join; handleJoinChannel there sends back the key and history. */
fun ChatViewModel.joinChannel(channel: GroupProfile) {
    viewModelScope.launch(Dispatchers.IO) {
        val p = peerProfileDao.getPeer(channel.createdBy)
        // If the creator is unknown, the empty host and port 9000 are passed on, so
        // sendPayloadToPeer can fall back to the tracker.
        val host = p?.lastKnownIp ?: ""
        val port = p?.lastKnownPort ?: 9000
        // Without the creator's public key, keys are exchanged first, so the reply can be
        // encrypted for this user.
        if (p == null || p.publicKeyBase64.isBlank()) ensureKeyExchange(channel.createdBy, host, port)
        sendPayloadToPeer(channel.createdBy, host, port, NetworkPayload("JOIN_CHANNEL", myUserId, myServerPort, channel.groupId))
    }
}

/** The same for callers outside this package, which cannot name the extension. */
@JvmName("joinChannelOf")
fun joinChannel(viewModel: ChatViewModel, channel: GroupProfile) = viewModel.joinChannel(channel)
