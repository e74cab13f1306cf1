/*
 * Keeps a Compose string state in step with the device's connectivity. Network availability and
 * capability changes re-run updateConnectionType on the same state, and losing a network sets the
 * state to "Offline".
 */
package com.p2p.komunikacep2p

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import androidx.compose.runtime.MutableState

class ConnectionStatusNetworkCallback(
    private val connectivityManager: ConnectivityManager,
    private val connectionType: MutableState<String>
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        updateConnectionType(connectivityManager, connectionType)
    }

    override fun onLost(network: Network) {
        connectionType.value = "Offline"
    }

    /**
     * Capabilities can change on a network that is already available, for example when it gains or
     * loses validation, so the shown type is recomputed here too.
     */
    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        updateConnectionType(connectivityManager, connectionType)
    }
}
