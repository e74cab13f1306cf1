/*
 * Serializable FILE_CHUNK body: one Base64 piece of a large payload, with its transfer id, index
 * and the total piece count.
 */
package com.p2p.komunikacep2p.network

import kotlinx.serialization.Serializable

@Serializable
data class FileChunkData(
    val chunkId: String,
    val chunkIndex: Int,
    val totalChunks: Int,
    val base64Data: String
)
