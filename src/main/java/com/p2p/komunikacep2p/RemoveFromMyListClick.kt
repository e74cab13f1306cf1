/*
 * A zero-argument click handler for one peer. Each call passes the peer's id with a fixed false to
 * viewModel.toggleMyList, so it never asks for the true case.
 */
package com.p2p.komunikacep2p

import com.p2p.komunikacep2p.data.PeerProfile
import com.p2p.komunikacep2p.ui.chat.ChatViewModel

/** Removes the peer from "my list". */
internal class RemoveFromMyListClick(
    private val viewModel: ChatViewModel,
    private val peer: PeerProfile
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleMyList(peer.peerId, false)
    }
}
