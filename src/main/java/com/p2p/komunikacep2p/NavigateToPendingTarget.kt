/*
 * Once an identity exists, consumes a pending peer or group target stored on the activity,
 * dismisses that chat's notification and opens its chat screen above the main screen. A peer
 * target wins; a group target then stays pending for a later call.
 */
package com.p2p.komunikacep2p

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.p2p.komunikacep2p.data.PeerProfile
import com.p2p.komunikacep2p.data.UserIdentity

fun navigateToPendingTarget(
    activity: MainActivity,
    navController: NavHostController,
    activeIdentity: State<UserIdentity?>,
    knownPeersForNav: State<List<PeerProfile>>
) {
    if (activeIdentity.value != null) {
        val targetPeerId = activity.pendingTargetPeerId
        val targetGroupId = activity.pendingTargetGroupId

        if (!targetPeerId.isNullOrBlank()) {
            // Cleared before navigating, so a later call won't reopen the same chat, even if
            // navigation throws.
            activity.pendingTargetPeerId = null
            activity.chatViewModel.notificationHelper.dismissChatNotification(targetPeerId)

            // Unknown peers get a placeholder profile named after their id
            val peer = knownPeersForNav.value.find { it.peerId == targetPeerId }
                ?: PeerProfile(targetPeerId, targetPeerId, "")

            // Fallbacks keep the route's address and port segments filled when the peer has a
            // blank IP or a port of zero or less.
            val navIp = if (peer.lastKnownIp.isNotBlank()) peer.lastKnownIp else "203.0.113.10"
            val navPort = if (peer.lastKnownPort > 0) peer.lastKnownPort else 9000

            try {
                // Popping up to main_screen without inclusive keeps it under the chat, so back
                // returns there.
                navController.navigate("chat/${peer.peerId}/$navIp/$navPort") {
                    popUpTo("main_screen")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (!targetGroupId.isNullOrBlank()) {
            activity.pendingTargetGroupId = null
            activity.chatViewModel.notificationHelper.dismissChatNotification(targetGroupId)

            try {
                navController.navigate("group_chat/$targetGroupId") {
                    popUpTo("main_screen")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
