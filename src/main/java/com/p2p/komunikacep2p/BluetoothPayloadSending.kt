/*
 * Hands the payload to the view model's Bluetooth helper, addressed by the device's address, and
 * then shows a short confirmation toast that names the device.
 */
package com.p2p.komunikacep2p

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.widget.Toast
import com.p2p.komunikacep2p.network.NetworkPayload
import com.p2p.komunikacep2p.ui.chat.ChatViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sendBluetoothPayload(viewModel: ChatViewModel, device: BluetoothDevice, payload: NetworkPayload, context: Context) {
    viewModel.bluetoothHelper.sendPayload(device.address, payload)
    // Toasts must be shown on the main thread, and this suspend function may be called from a
    // background dispatcher, so only the toast is switched to Main.
    withContext(Dispatchers.Main) {
        Toast.makeText(context, "Bluetooth signál odeslán do ${device.name}!", Toast.LENGTH_SHORT).show()
    }
}
