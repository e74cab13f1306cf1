/*
 * Carries NetworkPayload values between devices over Bluetooth RFCOMM, with one JSON line per
 * connection. startServer runs an accept loop on the IO dispatcher and passes each socket to
 * handleClient, which decodes one line and emits it on incomingPayloads. sendPayload opens its own
 * socket to a peer, writes one line and closes it. stopServer clears the running flag and closes
 * the server socket so the blocked loop ends.
 */
package com.p2p.komunikacep2p.network

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import com.p2p.komunikacep2p.utils.appJson
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class BluetoothHelper(private val context: Context) {

    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    /**
     * Null when the system service is not a BluetoothManager; startServer and sendPayload both
     * return early in that case.
     */
    private val bluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter

    /**
     * Server and sender use the same UUID, so a sender's socket finds the listener's service
     * record.
     */
    private val P2P_UUID: UUID = UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66")

    private var serverSocket: BluetoothServerSocket? = null
    /**
     * Checked before each accept; only stopServer sets it back to false.
     */
    private var isRunning = false

    /**
     * Created with no replay and no buffer, so a payload emitted while nothing collects is lost,
     * and emit suspends until every current collector has received it.
     */
    private val _incomingPayloads = MutableSharedFlow<NetworkPayload>()
    val incomingPayloads: SharedFlow<NetworkPayload> = _incomingPayloads

    suspend fun startServer(): Unit = withContext(Dispatchers.IO) {
        // Returns without listening if Bluetooth is absent or turned off.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) return@withContext
        try {
            serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord("P2PChatBT", P2P_UUID)
            isRunning = true
            Log.d("BluetoothHelper", "Bluetooth RFCOMM Server started")

            while (isRunning) {
                // accept blocks; when stopServer closes the server socket, accept throws, the
                // catch below logs it and the loop ends.
                val socket: BluetoothSocket? = serverSocket?.accept() // Blocking
                // handleClient is awaited here, so clients are served one at a time and the next
                // accept waits for this one to finish.
                socket?.let { handleClient(it) }
            }
        } catch (e: Exception) {
            Log.e("BluetoothHelper", "Bluetooth server error: ${e.message}")
        }
    }

    private suspend fun handleClient(socket: BluetoothSocket) = withContext(Dispatchers.IO) {
        try {
            val reader = BufferedReader(InputStreamReader(socket.inputStream))
            // Only the first line is read; a client sending several lines has the rest ignored.
            val line = reader.readLine()
            if (line != null) {
                val payload = appJson.decodeFromString<NetworkPayload>(line)
                _incomingPayloads.emit(payload)
            }
        } catch (e: Exception) {
            Log.e("BluetoothHelper", "BT client error: ${e.message}")
        } finally {
            // Runs whether decoding succeeded or failed, so every accepted socket is closed.
            socket.close()
        }
    }

    suspend fun sendPayload(deviceAddress: String, payload: NetworkPayload): Unit = withContext(Dispatchers.IO) {
        if (bluetoothAdapter == null) return@withContext
        try {
            val device = bluetoothAdapter.getRemoteDevice(deviceAddress)
            val socket = device.createRfcommSocketToServiceRecord(P2P_UUID)
            // connect blocks; any failure here or while writing is logged and swallowed, so
            // callers get no error.
            socket.connect()

            // Autoflush makes println push the JSON line out before the socket is closed.
            val writer = PrintWriter(socket.outputStream, true)
            val jsonPayload = appJson.encodeToString(payload)
            writer.println(jsonPayload)

            socket.close()
            Log.d("BluetoothHelper", "Sent payload via Bluetooth to $deviceAddress")
        } catch (e: Exception) {
            Log.e("BluetoothHelper", "Failed to send BT payload to $deviceAddress: ${e.message}")
        }
    }

    fun stopServer() {
        isRunning = false
        try {
            serverSocket?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
