/*
 * Runs a line-based TCP peer endpoint. startServer binds the first free port in a 50-port window,
 * then accepts clients and reads each one on its own coroutine. Every JSON line it reads is
 * decoded and published on incomingPayloads together with the sender's address. sendPayload opens
 * one short connection per message and writes a single JSON line. The isRunning flag is shared by
 * the bind loop, the accept loop and the readers, and stopServer clears it and closes the
 * listening socket to end them.
 */
package com.p2p.komunikacep2p.network

import android.util.Log
import com.p2p.komunikacep2p.utils.appJson
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.BindException
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class P2PConnectionManager {

    /**
     * With default settings there is no replay, so payloads emitted while nobody collects are
     * dropped, and emit waits for slow collectors.
     */
    private val _incomingPayloads = MutableSharedFlow<ReceivedPayload>()
    val incomingPayloads: SharedFlow<ReceivedPayload> = _incomingPayloads

    private var serverSocket: ServerSocket? = null
    private var isRunning = false
    /**
     * Stays 9000 until a bind succeeds, then reports the port actually bound, which may differ
     * from the preferred one.
     */
    var boundPort = 9000
        private set

    suspend fun startServer(preferredPort: Int) {
        withContext(Dispatchers.IO) {
            // Try up to 50 consecutive ports starting at the preferred one
            var port = preferredPort
            // Example: preferredPort 9000 tries 9000 through 9049, stopping early once bound or on
            // any error other than BindException; if already running, no bind is attempted.
            while (!isRunning && port < preferredPort + 50) {
                try {
                    serverSocket = ServerSocket(port)
                    isRunning = true
                    boundPort = port
                    Log.d("P2PNetwork", "Server started successfully on port $boundPort")
                } catch (e: BindException) {
                    Log.w("P2PNetwork", "Port $port is already in use, trying next port...")
                    port++
                } catch (e: Exception) {
                    Log.e("P2PNetwork", "Server error on port $port: ${e.message}")
                    break
                }
            }

            // Returns without accepting when no port in the window could be bound.
            if (!isRunning) return@withContext

            try {
                while (isRunning) {
                    // accept blocks until a client arrives; stopServer closing the socket makes it
                    // throw, which ends this loop through the catch below.
                    val clientSocket = serverSocket?.accept()
                    if (clientSocket != null) {
                        Log.d("P2PNetwork", "Client connected: ${clientSocket.inetAddress.hostAddress}")
                        // Each client is handled in its own scope, independent of the accept loop
                        CoroutineScope(Dispatchers.IO).launch { handleClient(clientSocket) }
                    }
                }
            } catch (e: Exception) {
                Log.e("P2PNetwork", "Server accept loop error: ${e.message}")
            }
        }
    }

    private suspend fun handleClient(socket: Socket) = withContext(Dispatchers.IO) {
        try {
            val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
            while (isRunning && !socket.isClosed) {
                // readLine returns null when the peer closes its side, so each message must fit on
                // exactly one line.
                val line = reader.readLine() ?: break
                try {
                    val payload = appJson.decodeFromString<NetworkPayload>(line)
                    val senderIp = socket.inetAddress.hostAddress ?: ""
                    _incomingPayloads.emit(ReceivedPayload(payload, senderIp))
                } catch (e: Exception) {
                    Log.e("P2PNetwork", "Failed to parse message: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.e("P2PNetwork", "Client handling error: ${e.message}")
        } finally {
            // Runs however the loop ended, so the client socket is always closed.
            try { socket.close() } catch (e: Exception) { e.printStackTrace() }
        }
    }

    suspend fun sendPayload(host: String, port: Int, payload: NetworkPayload): Boolean = withContext(Dispatchers.IO) {
        if (host.isBlank()) {
            Log.w("P2PNetwork", "Host is blank, skipping send")
            return@withContext false
        }
        return@withContext try {
            val client = Socket(host, port).apply { soTimeout = 4000 }

            val writer = PrintWriter(client.getOutputStream(), true)
            val msgString = appJson.encodeToString(NetworkPayload.serializer(), payload)
            // println adds the newline that the receiver's readLine uses as the message boundary,
            // and autoflush sends it before close.
            writer.println(msgString)

            client.close()
            Log.d("P2PNetwork", "Payload sent to $host:$port")
            true
        } catch (e: Exception) {
            Log.e("P2PNetwork", "Failed to send payload to $host:$port - ${e.message}")
            false
        }
    }

    fun stopServer() {
        // Readers and the accept loop only check this flag after readLine or accept returns, so
        // the flag alone does not stop them at once.
        isRunning = false
        try {
            serverSocket?.close()
        } catch (e: Exception) {
            Log.e("P2PNetwork", "Error closing server: ${e.message}")
        }
    }
}
