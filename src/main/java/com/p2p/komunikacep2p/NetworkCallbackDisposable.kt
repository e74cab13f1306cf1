/*
 * Gives a Compose DisposableEffect its cleanup, which unregisters the network callback when the
 * effect leaves composition.
 */
package com.p2p.komunikacep2p

import android.net.ConnectivityManager

import androidx.compose.runtime.DisposableEffectResult

class NetworkCallbackDisposable(
    private val connectivityManager: ConnectivityManager,
    private val networkCallback: ConnectionStatusNetworkCallback
) : DisposableEffectResult {
    override fun dispose() {
        // Unregistering a callback that is not registered throws, so any exception is swallowed
        // and disposal never fails.
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (e: Exception) {
            // Ignore
        }
    }
}
