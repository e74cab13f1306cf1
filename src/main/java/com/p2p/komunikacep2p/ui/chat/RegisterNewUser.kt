/*
 * Registers a new local identity from the trimmed nickname, but first runs four checks: a 30-day
 * nickname cooldown kept in preferences, a local identity with the same id, a non-deleted peer
 * profile, and a matching peer on the tracker. Any failed check shows its notice on the main
 * thread and returns before anything is written. On success, all stored identities are replaced by
 * one with a new key pair. The registration is then recorded in preferences and in the view
 * model's state.
 */
package com.p2p.komunikacep2p.ui.chat

import android.net.Uri
import android.util.Log
import com.p2p.komunikacep2p.data.UserIdentity
import com.p2p.komunikacep2p.utils.ImageUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun registerNewUser(
    vm: ChatViewModel,
    nickname: String,
    avatarUri: Uri?,
    country: String,
    dateOfBirth: String,
    role: String,
    onDuplicateError: () -> Unit
) {
    val cleanNickname = nickname.trim()
    
    // When no identity is stored, any cooldown left for this nickname is cleared, so the 30-day
    // check below applies only while some account exists.
    val hasAnyAccounts = vm.userIdentityDao.getAllIdentitiesList().isNotEmpty()
    if (!hasAnyAccounts) {
        vm.prefs.edit().remove("cooldown_$cleanNickname").apply()
    }
    
    // A nickname with a cooldown timestamp younger than 30 days cannot be registered yet
    val cooldownTimestamp = vm.prefs.getLong("cooldown_$cleanNickname", 0L)
    if (cooldownTimestamp > 0L) {
        val elapsed = System.currentTimeMillis() - cooldownTimestamp
        val thirtyDaysMs = 30 * 24 * 60 * 60 * 1000L
        if (elapsed < thirtyDaysMs) {
            // Integer division rounds down and the result is clamped to at least 1, so with half a
            // day left, 0 becomes 1.
            val remainingDays = ((thirtyDaysMs - elapsed) / (24 * 60 * 60 * 1000L)).coerceAtLeast(1L)
            withContext(Dispatchers.Main) {
                cooldownNotice(vm, remainingDays, onDuplicateError)
            }
            return
        }
    }
    
    val localDuplicate = vm.userIdentityDao.getIdentityById(cleanNickname)
    if (localDuplicate != null) {
        withContext(Dispatchers.Main) {
            duplicateNameNotice(vm, onDuplicateError)
        }
        return
    }
    
    val localPeerProfile = vm.peerProfileDao.getPeer(cleanNickname)
    // A peer profile marked as deleted does not block the name.
    if (localPeerProfile != null && !localPeerProfile.isDeleted) {
        withContext(Dispatchers.Main) {
            profileExistsNotice(vm, onDuplicateError)
        }
        return
    }

    // A failed tracker check is only logged; registration then goes on
    if (vm.trackerHost.isNotBlank()) {
        try {
            val remoteResponse = vm.trackerClient.syncWithTracker(
                host = vm.trackerHost,
                port = vm.trackerPort,
                myId = cleanNickname,
                myPort = vm.myServerPort,
                myStatus = "ONLINE",
                myPubKey = ""
            )
            // Peer ids are normalized and compared ignoring case, so "Alice" on the tracker blocks
            // "alice" here.
            val remoteExists = remoteResponse.peers.any { 
                vm.normalizePeerId(it.peerId).equals(cleanNickname, ignoreCase = true)
            }
            if (remoteExists) {
                withContext(Dispatchers.Main) {
                    trackerDuplicateNotice(vm, onDuplicateError)
                }
                return
            }
        } catch (e: Exception) {
            Log.e("ChatViewModel", "Tracker uniqueness check failed: ${e.message}")
        }
    }

    // Every existing identity is removed, so the one inserted below is the only one stored.
    vm.userIdentityDao.deleteAllIdentities()

    val (publicKey, privateKey) = vm.cryptoManager.generateNewKeyPair()
    
    var savedAvatarPath: String? = null
    if (avatarUri != null) {
        // If saving the avatar fails, the identity is still saved, with a null avatarPath.
        try {
            savedAvatarPath = ImageUtils.compressAndSaveAvatar(vm.application, avatarUri)
        } catch (e: Exception) {
            Log.e("ChatViewModel", "Failed to save avatar: ${e.message}")
        }
    }
    
    val identity = UserIdentity(
        id = cleanNickname,
        displayName = cleanNickname,
        country = country,
        dateOfBirth = dateOfBirth,
        avatarPath = savedAvatarPath,
        role = role,
        publicKeyBase64 = publicKey,
        privateKeyBase64 = privateKey,
        isActive = true
    )
    
    vm.userIdentityDao.insert(identity)
    vm.prefs.edit()
        .putBoolean("is_registered", true)
        .putString("active_user_id", cleanNickname)
        .apply()
        
    // In-memory state is set only after the database and preferences writes.
    vm._activeIdentity.value = identity
    vm.myUserId = identity.id
    vm.myPublicKey = identity.publicKeyBase64
    vm.myPrivateKey = identity.privateKeyBase64
    vm._isRegistrationChecked.value = true
}
