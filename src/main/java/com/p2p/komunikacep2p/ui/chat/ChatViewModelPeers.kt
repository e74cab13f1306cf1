/*
 * The peer-card and my-profile jobs of the view model: block/unblock with the notice to the peer,
 * the admin's role change, profile and avatar edits of the active identity, the encrypted ZIP
 * backup export and account deletion (DELETE_ACCOUNT to known peers plus the nickname cooldown).
 */
package com.p2p.komunikacep2p.ui.chat

import android.net.Uri
import android.util.Log
import com.p2p.komunikacep2p.data.PeerProfile
import com.p2p.komunikacep2p.data.UserIdentity
import com.p2p.komunikacep2p.network.NetworkPayload
import com.p2p.komunikacep2p.utils.BackupHelper
import com.p2p.komunikacep2p.utils.ImageUtils
import com.p2p.komunikacep2p.utils.appJson
import java.io.File
import java.io.OutputStream
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Sends one payload to the peer's last known address; a peer without an address is skipped. */
private suspend fun ChatViewModel.notifyPeer(peer: PeerProfile, type: String, data: String): Boolean {
    if (peer.lastKnownIp.isBlank()) return false
    return try {
        sendPayloadToPeer(peer.peerId, peer.lastKnownIp, peer.lastKnownPort, NetworkPayload(type, myUserId, myServerPort, data, peer.peerId))
    } catch (e: Exception) {
        Log.e("ChatViewModel", "$type to ${peer.peerId} failed: ${e.message}")
        false
    }
}

internal suspend fun ChatViewModel.setPeerBlocked(peerId: String, blocked: Boolean) {
    peerProfileDao.updatePeerBlocked(peerId, blocked)
    val peer = peerProfileDao.getPeer(peerId) ?: return
    notifyPeer(peer, if (blocked) "BLOCKED_NOTIFICATION" else "UNBLOCKED_NOTIFICATION", "")
}

/** Only an administrator may change a role; the peer learns its new role through ROLE_UPDATE. */
internal suspend fun ChatViewModel.changePeerRole(peerId: String, newRole: String) {
    if (_activeIdentity.value?.role != ADMIN_ROLE) return
    peerProfileDao.updatePeerRole(peerId, newRole)
    val peer = peerProfileDao.getPeer(peerId) ?: return
    notifyPeer(peer, "ROLE_UPDATE", newRole)
}

internal const val ADMIN_ROLE = "Administrátor (SA)"

internal fun ChatViewModel.saveIdentity(identity: UserIdentity) {
    userIdentityDao.insert(identity)
    notificationHelper.enabled = identity.globalNotificationsEnabled
    _activeIdentity.value = identity
}

internal fun ChatViewModel.saveNewAvatar(uri: Uri) {
    val identity = _activeIdentity.value ?: return
    val path = ImageUtils.compressAndSaveAvatar(application, uri) ?: return
    saveIdentity(identity.copy(avatarPath = path))
}

internal fun ChatViewModel.writeZipBackup(password: String, out: OutputStream): Boolean {
    val identity = _activeIdentity.value ?: return false
    return try {
        val avatar = identity.avatarPath?.let { File(it) }?.takeIf { it.isFile }?.readBytes()
        out.use { BackupHelper.exportBackupZipToStream(appJson.encodeToString(UserIdentity.serializer(), identity), avatar, password, it) }
        true
    } catch (e: Exception) {
        Log.e("ChatViewModel", "Export error: ${e.message}")
        false
    }
}

/** Tells every known peer with an address, starts the nickname's 30-day cooldown and removes the identity. */
internal suspend fun ChatViewModel.deleteActiveAccount() {
    val identity = _activeIdentity.value ?: return
    val peers = peerProfileDao.getAllPeersSync().filter { !it.isDeleted && it.peerId != identity.id }
    coroutineScope { peers.map { async { notifyPeer(it, "DELETE_ACCOUNT", identity.id) } }.awaitAll() }
    prefs.edit()
        .putLong("cooldown_${identity.id}", System.currentTimeMillis())
        .putBoolean("is_registered", false)
        .remove("active_user_id")
        .apply()
    userIdentityDao.deleteIdentityById(identity.id)
    _activeIdentity.value = null
}
