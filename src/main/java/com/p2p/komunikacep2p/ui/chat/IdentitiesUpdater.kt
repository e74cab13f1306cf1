/*
 * Overwrites the view model's identities value with the given list as a whole; nothing is merged
 * with the previous list.
 */
package com.p2p.komunikacep2p.ui.chat

import com.p2p.komunikacep2p.data.UserIdentity

// ─── Update StateFlow with the latest identities ──────────────────────────
internal class IdentitiesUpdater(private val model: ChatViewModel) {
    suspend operator fun invoke(list: List<UserIdentity>) {
        model._identities.value = list
    }
}
