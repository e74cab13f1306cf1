/*
 * Sends a SYNC_GROUP_REQUEST carrying the group id to each peer it polls. For
 * Group_Admin_Important it polls every known peer, and otherwise only the group's members.
 */
package com.p2p.komunikacep2p.ui.chat

import com.p2p.komunikacep2p.network.NetworkPayload

// Body of the coroutine launched by ChatViewModel.syncGroupMessages().
internal class ChatViewModelSyncGroupMessagesCoroutine(
    private val groupId: String,
    private val viewModel: ChatViewModel
) {
    suspend operator fun invoke() {
        val membersToPoll = if (groupId == "Group_Admin_Important") {
            viewModel.peerProfileDao.getAllPeersSync().map { it.peerId }
        } else {
            viewModel.groupDao.getGroupMembersSync(groupId).map { it.peerId }
        }

        val request = NetworkPayload(
            type = "SYNC_GROUP_REQUEST",
            senderId = viewModel.myUserId,
            senderPort = viewModel.myServerPort,
            data = groupId
        )

        // Skips ourselves and any member that has no profile, is blocked or has no known IP. One
        // request object is reused for all peers, and send results are ignored.
        for (memberId in membersToPoll) {
            if (memberId == viewModel.myUserId) continue
            val p = viewModel.peerProfileDao.getPeer(memberId)
            if (p != null && !p.isBlocked && p.lastKnownIp.isNotBlank()) {
                viewModel.sendPayloadToPeer(p.peerId, p.lastKnownIp, p.lastKnownPort, request)
            }
        }
    }
}
