/*
 * Talks to a tracker server over short-lived TCP connections: every public call opens a socket,
 * writes one signed JSON request line, usually reads one JSON line back and closes. Requests are
 * signed by generateSignature, an HMAC-SHA256 over the action name and a seconds timestamp, so the
 * tracker can check them with the same key. syncWithTracker registers this device and returns the
 * tracker's response, signalHolePunch fetches a peer's current address, sendRelayMessage queues a
 * payload for a peer, and the two channel calls publish or search GroupProfile records. All calls
 * run on Dispatchers.IO and turn failures into default, null, false or empty results after
 * logging.
 */
package com.p2p.komunikacep2p.network

import android.util.Log
import com.p2p.komunikacep2p.data.GroupProfile
import com.p2p.komunikacep2p.utils.appJson
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.Socket
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

class TrackerClient {
    /**
     * Key used for HMAC signing, taken as its UTF-8 bytes.
     */
    private val SECRET_KEY = "YOUR_HMAC_SECRET_KEY"

    /**
     * Signs the text "action:timestamp" with HMAC-SHA256 and returns the 32-byte digest as 64
     * lowercase hex characters; for SEARCH_CHANNELS and timestamp 1000 the signed text is
     * "SEARCH_CHANNELS:1000", and a digest byte 0x0a becomes "0a" through %02x. Any exception
     * yields an empty string, and callers still send their request with it.
     */
    private fun generateSignature(action: String, timestamp: Long): String {
        return try {
            val payload = "$action:$timestamp"
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(SECRET_KEY.toByteArray(Charsets.UTF_8), "HmacSHA256"))
            val hash = mac.doFinal(payload.toByteArray(Charsets.UTF_8))
            hash.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Registers this device with the tracker over TCP and fetches its peer list.
     */
    suspend fun syncWithTracker(
        host: String,
        port: Int,
        myId: String,
        myPort: Int,
        myStatus: String,
        myPubKey: String
    ): TrackerResponse = withContext(Dispatchers.IO) {
        // Without a host or device id nothing is sent and the default TrackerResponse is returned;
        // the same default is the result for a closed connection or any exception.
        if (host.isBlank() || myId.isBlank()) {
            return@withContext TrackerResponse()
        }
        try {
            val socket = Socket(host, port)
            // Bounds each blocking read to 8000 ms, so a tracker that accepts but never answers
            // makes readLine throw and the catch returns the default; the connect in the Socket
            // constructor is not bounded by this value.
            socket.soTimeout = 8000
            
            // Autoflush is on, so println sends the request line at once; the protocol is one
            // newline-terminated JSON object per request.
            val writer = PrintWriter(socket.getOutputStream(), true)
            val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
            
            // Seconds since the epoch; the same value goes into both the signature and the request
            // so the tracker can recompute the signature.
            val timestamp = System.currentTimeMillis() / 1000L
            val action = "REGISTER_AND_FETCH"
            val signature = generateSignature(action, timestamp)

            val registerRequest = TrackerRequest(
                action = action,
                peerId = myId,
                port = myPort,
                status = myStatus,
                publicKey = myPubKey,
                timestamp = timestamp,
                signature = signature
            )
            writer.println(appJson.encodeToString(TrackerRequest.serializer(), registerRequest))
            // Only the first line is read; null means the tracker closed the stream without
            // replying.
            val responseJson = reader.readLine()
            socket.close()

            if (responseJson != null) {
                // A malformed reply throws here and ends in the catch.
                return@withContext appJson.decodeFromString(TrackerResponse.serializer(), responseJson)
            }
        } catch (e: Exception) {
            Log.e("TrackerClient", "Tracker TCP sync failed ($host:$port): ${e.message}")
        }
        TrackerResponse()
    }

    /**
     * Sends a HOLE_PUNCH_SIGNAL request through the tracker to get the target peer's current address.
     */
    suspend fun signalHolePunch(
        host: String,
        port: Int,
        myId: String,
        targetPeerId: String
    ): TrackerPeer? = withContext(Dispatchers.IO) {
        if (host.isBlank() || targetPeerId.isBlank()) return@withContext null
        try {
            val socket = Socket(host, port)
            socket.soTimeout = 8000
            
            val writer = PrintWriter(socket.getOutputStream(), true)
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
            
            val timestamp = System.currentTimeMillis() / 1000L
            val action = "HOLE_PUNCH_SIGNAL"
            val signature = generateSignature(action, timestamp)

            // MapSerializer with String values needs every entry as text, which is why the
            // timestamp is sent as a string.
            val requestMap = mapOf(
                "action" to action,
                "peerId" to myId,
                "targetPeerId" to targetPeerId,
                "timestamp" to timestamp.toString(),
                "signature" to signature
            )
            writer.println(appJson.encodeToString(MapSerializer(String.serializer(), String.serializer()), requestMap))
            val responseJson = reader.readLine()
            socket.close()

            if (!responseJson.isNullOrBlank()) {
                // Decoding as a string map means any non-string value in the reply throws, giving
                // null.
                val responseMap = appJson.decodeFromString(MapSerializer(String.serializer(), String.serializer()), responseJson)
                // Any other status, or a blank reply, results in null.
                if (responseMap["status"] == "PUNCH_SIGNAL") {
                    // Port falls back to 9000 when targetPort is absent or not a number such as
                    // "abc"; ONLINE is set by this client, and a missing IP or key becomes an
                    // empty string.
                    return@withContext TrackerPeer(
                        peerId = targetPeerId,
                        ip = responseMap["targetIp"] ?: "",
                        port = responseMap["targetPort"]?.toIntOrNull() ?: 9000,
                        status = "ONLINE",
                        publicKey = responseMap["targetPublicKey"] ?: ""
                    )
                }
            }
        } catch (e: Exception) {
            Log.e("TrackerClient", "Hole punch signal failed: ${e.message}")
        }
        null
    }

    /**
     * Forwards a P2P payload to the tracker, which queues it for the target peer (relay forward).
     */
    suspend fun sendRelayMessage(
        host: String,
        port: Int,
        targetPeerId: String,
        payload: NetworkPayload
    ): Boolean = withContext(Dispatchers.IO) {
        if (host.isBlank() || targetPeerId.isBlank()) return@withContext false
        try {
            val socket = Socket(host, port)
            socket.soTimeout = 8000
            
            val writer = PrintWriter(socket.getOutputStream(), true)
            val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
            
            val timestamp = System.currentTimeMillis() / 1000L
            val action = "RELAY_FORWARD"
            val signature = generateSignature(action, timestamp)

            // The NetworkPayload is JSON-encoded and nested as a string value, so the tracker
            // receives JSON inside JSON; the sender id and port come from the payload itself.
            val relayRequestMap = mapOf(
                "action" to action,
                "peerId" to payload.senderId,
                "port" to payload.senderPort.toString(),
                "targetPeerId" to targetPeerId,
                "payload" to appJson.encodeToString(NetworkPayload.serializer(), payload),
                "timestamp" to timestamp.toString(),
                "signature" to signature
            )
            writer.println(appJson.encodeToString(MapSerializer(String.serializer(), String.serializer()), relayRequestMap))
            val responseJson = reader.readLine()
            socket.close()
            // Success is a substring test on the raw reply: any line containing QUEUED counts,
            // without parsing it as JSON.
            !responseJson.isNullOrBlank() && responseJson.contains("QUEUED")
        } catch (e: Exception) {
            Log.e("TrackerClient", "Relay forward failed: ${e.message}")
            false
        }
    }

    /**
     * Registers a channel on the tracker.
     */
    suspend fun registerChannelOnTracker(
        host: String,
        port: Int,
        channel: GroupProfile
    ) = withContext(Dispatchers.IO) {
        // Returns Unit, so callers get no success signal; a failure only produces a log line.
        if (host.isBlank()) return@withContext
        try {
            val socket = Socket(host, port)
            socket.soTimeout = 8000
            
            val writer = PrintWriter(socket.getOutputStream(), true)
            
            val channelData = appJson.encodeToString(GroupProfile.serializer(), channel)
            val timestamp = System.currentTimeMillis() / 1000L
            val action = "REGISTER_CHANNEL"
            val signature = generateSignature(action, timestamp)

            val requestMap = mapOf(
                "action" to action,
                "channelData" to channelData,
                "timestamp" to timestamp.toString(),
                "signature" to signature
            )
            // No reply is read; because of autoflush the line is written before the socket is
            // closed on the next line.
            writer.println(appJson.encodeToString(MapSerializer(String.serializer(), String.serializer()), requestMap))
            socket.close()
        } catch (e: Exception) {
            Log.e("TrackerClient", "Register channel on tracker failed: ${e.message}")
        }
    }

    /**
     * Searches the tracker for channels.
     */
    suspend fun searchChannelsOnTracker(
        host: String,
        port: Int,
        query: String
    ): List<GroupProfile> = withContext(Dispatchers.IO) {
        if (host.isBlank()) return@withContext emptyList()
        try {
            val socket = Socket(host, port)
            socket.soTimeout = 8000
            
            val writer = PrintWriter(socket.getOutputStream(), true)
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
            
            val timestamp = System.currentTimeMillis() / 1000L
            val action = "SEARCH_CHANNELS"
            val signature = generateSignature(action, timestamp)

            val requestMap = mapOf(
                "action" to action,
                "query" to query,
                "timestamp" to timestamp.toString(),
                "signature" to signature
            )
            // The query is sent as given, including an empty string.
            writer.println(appJson.encodeToString(MapSerializer(String.serializer(), String.serializer()), requestMap))
            val responseJson = reader.readLine()
            socket.close()

            if (!responseJson.isNullOrBlank()) {
                val respMap = appJson.decodeFromString(MapSerializer(String.serializer(), String.serializer()), responseJson)
                // channelsData carries a JSON array encoded as a string, so it is decoded a second
                // time; a missing or blank value leads to the empty list.
                val channelsDataJson = respMap["channelsData"]
                if (!channelsDataJson.isNullOrBlank()) {
                    return@withContext appJson.decodeFromString(ListSerializer(GroupProfile.serializer()), channelsDataJson)
                }
            }
        } catch (e: Exception) {
            Log.e("TrackerClient", "Search channels on tracker failed: ${e.message}")
        }
        // Reached for a blank reply, missing channelsData or any exception, so an empty list does
        // not distinguish no matches from a failed request.
        emptyList()
    }
}
