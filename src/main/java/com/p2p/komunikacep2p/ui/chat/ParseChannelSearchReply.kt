/*
 * Merges channels decoded from a search reply into the discovered-channels state, keeping entries
 * already present.
 */
package com.p2p.komunikacep2p.ui.chat

import android.util.Log
import com.p2p.komunikacep2p.data.GroupProfile
import com.p2p.komunikacep2p.network.NetworkPayload
import com.p2p.komunikacep2p.utils.appJson

internal fun ChatViewModel.parseChannelSearchReply(payload: NetworkPayload) {
    try {
        // Malformed JSON throws here and is logged below, leaving the list unchanged.
        val channels = appJson.decodeFromString<List<GroupProfile>>(payload.data)
        val currentList = _networkDiscoveredChannels.value.toMutableList()
        channels.forEach { channel ->
            if (!currentList.any { it.groupId == channel.groupId }) {
                currentList.add(channel)
            }
        }
        _networkDiscoveredChannels.value = currentList
    } catch (e: Exception) {
        Log.e("ChatViewModel", "Error parsing channel search reply: ${e.message}")
    }
}
