/*
 * Local network discovery over Android NSD (service type "_p2pchat._tcp."). registerService
 * announces this device's chat port under the identity id; discoverServices (re)starts discovery
 * and resolves each found service, one at a time as NsdManager requires, into a Peer published on
 * discoveredPeers; a lost service is dropped from that list. stop ends both. Without an NSD
 * service (e.g. on the JVM) every call does nothing.
 */
package com.p2p.komunikacep2p.nsd

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class NsdHelper(context: Context) {

    /**
     * The lookup is wrapped so that a missing NSD service or a failing lookup leaves this null,
     * and every public method then returns at its first line.
     */
    private val nsdManager: NsdManager? =
        try { context.applicationContext.getSystemService(Context.NSD_SERVICE) as? NsdManager } catch (e: Exception) { null }

    /**
     * Entries are keyed by service name: a resolve replaces any entry with the same name, and a
     * lost service removes it by name.
     */
    private val _discoveredPeers = MutableStateFlow<List<Peer>>(emptyList())
    val discoveredPeers: StateFlow<List<Peer>> = _discoveredPeers

    /**
     * Keeping the active listeners lets a repeated register or discover call tear down the
     * previous one before it creates a fresh listener, and lets stop reach both.
     */
    private var registrationListener: NsdManager.RegistrationListener? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    /**
     * Found services wait here for their resolve, and resolving is true while one resolve is in
     * flight.
     */
    private val resolveQueue = ArrayDeque<NsdServiceInfo>()
    private var resolving = false

    fun registerService(port: Int, serviceName: String) {
        val manager = nsdManager ?: return
        // Dropping the earlier registration first means calling this again replaces the
        // announcement instead of adding a second one.
        unregister()
        val info = NsdServiceInfo().apply {
            this.serviceName = serviceName
            serviceType = SERVICE_TYPE
            this.port = port
        }
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) { Log.d(TAG, "Registered ${info.serviceName}") }
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) { Log.e(TAG, "Registration failed: $errorCode") }
            override fun onServiceUnregistered(info: NsdServiceInfo) {}
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
        }
        registrationListener = listener
        manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    fun discoverServices() {
        val manager = nsdManager ?: return
        // Stopping the running discovery first means each call leaves exactly one active discovery
        // listener.
        stopDiscovery()
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) { Log.e(TAG, "Discovery failed: $errorCode") }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onServiceFound(info: NsdServiceInfo) {
                // The type check is a substring match without the trailing dot, so only services
                // of this chat type reach the resolve queue.
                if (info.serviceType.contains("_p2pchat._tcp")) enqueueResolve(info)
            }
            override fun onServiceLost(info: NsdServiceInfo) {
                _discoveredPeers.update { list -> list.filter { it.name != info.serviceName } }
            }
        }
        discoveryListener = listener
        manager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    fun stop() {
        unregister()
        stopDiscovery()
    }

    /**
     * This and resolveNext lock the helper, so the queue and the flag change together even when
     * discovery and resolve callbacks call in.
     */
    @Synchronized
    private fun enqueueResolve(info: NsdServiceInfo) {
        resolveQueue.addLast(info)
        // A new resolve starts only when none is running; otherwise the running resolve's callback
        // pulls this entry later.
        if (!resolving) resolveNext()
    }

    @Synchronized
    private fun resolveNext() {
        val manager = nsdManager
        val next = resolveQueue.removeFirstOrNull()
        // An empty queue clears the flag, so the next found service starts the chain again.
        if (manager == null || next == null) { resolving = false; return }
        resolving = true
        manager.resolveService(next, object : NsdManager.ResolveListener {
            override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                Log.w(TAG, "Resolve failed for ${info.serviceName}: $errorCode")
                // A failed resolve still moves on to the next entry, so one failure does not stall
                // the rest of the queue.
                resolveNext()
            }
            override fun onServiceResolved(info: NsdServiceInfo) {
                val host = info.host?.hostAddress
                // A resolved service with no host address is skipped. Otherwise its entry is
                // replaced and moved to the end, so [A, B] with B resolving again becomes [A, B'].
                if (host != null) {
                    val peer = Peer(info.serviceName, host, info.port)
                    _discoveredPeers.update { list -> list.filter { it.name != peer.name } + peer }
                }
                resolveNext()
            }
        })
    }

    private fun unregister() {
        val listener = registrationListener ?: return
        // The field is cleared before the call, so repeated unregister calls do nothing. An
        // IllegalArgumentException from a listener the manager no longer knows is swallowed.
        registrationListener = null
        try { nsdManager?.unregisterService(listener) } catch (e: IllegalArgumentException) {}
    }

    private fun stopDiscovery() {
        val listener = discoveryListener ?: return
        discoveryListener = null
        // This follows the same pattern as unregister: clear the field first, then ignore an
        // IllegalArgumentException.
        try { nsdManager?.stopServiceDiscovery(listener) } catch (e: IllegalArgumentException) {}
    }

    private companion object {
        const val TAG = "NsdHelper"
        const val SERVICE_TYPE = "_p2pchat._tcp."
    }
}
