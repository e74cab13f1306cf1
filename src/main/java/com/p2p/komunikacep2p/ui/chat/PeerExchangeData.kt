package com.p2p.komunikacep2p.ui.chat

// Profile data exchanged with the other person
@kotlinx.serialization.Serializable
data class PeerExchangeData(
    val publicKey: String,
    val bio: String,
    val country: String,
    val socialLinks: String,
    val role: String,
    val avatarBase64: String = ""
)
