/*
 * Runs a real ChatViewModel against loopback sockets and a tracker stub started as a separate Java
 * process, and checks how payloads travel between peers. setUp gives each test an empty database,
 * a fresh free port and tracker settings in prefs. It then activates the identity alice and waits
 * for her server to report that port. Other peers are played by bare P2PConnectionManager and
 * TrackerClient objects. With them the tests cover direct TCP delivery, relay through the tracker
 * when TCP fails, a retry at the address the tracker reports, and tracker sync updating presence
 * and peer rows. The tracker process starts on first need and is shared by the whole class.
 */
package com.p2p.komunikacep2p

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.p2p.komunikacep2p.data.AppDatabase
import com.p2p.komunikacep2p.data.PeerProfile
import com.p2p.komunikacep2p.data.UserIdentity
import com.p2p.komunikacep2p.network.NetworkPayload
import com.p2p.komunikacep2p.network.P2PConnectionManager
import com.p2p.komunikacep2p.network.TrackerClient
import com.p2p.komunikacep2p.ui.chat.ChatViewModel
import com.p2p.komunikacep2p.ui.chat.syncTrackerOnce
import com.p2p.komunikacep2p.utils.appJson
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TransportTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * A private store, so tearDown can clear it and end the view model after each test.
     */
    private val store = ViewModelStore()
    private lateinit var vm: ChatViewModel

    companion object {
        const val host = "127.0.0.1"
        /**
         * Chosen once per class; every test that needs the tracker uses this port.
         */
        val trackerPort = freePort()
        /**
         * Kept in the companion so one tracker process serves every test and is destroyed once
         * after the class.
         */
        private var tracker: Process? = null

        /**
         * Binds port 0 so the OS picks a free port, then closes the socket and returns the number;
         * nothing listens there afterwards.
         */
        fun freePort() = ServerSocket(0).use { it.localPort }

        @JvmStatic @AfterClass
        fun stopTracker() { tracker?.destroy() }
    }

    /**
     * Blocks the calling thread on Dispatchers.IO until the suspend block returns its value.
     */
    private fun <T> io(block: suspend CoroutineScope.() -> T): T = runBlocking(Dispatchers.IO, block)

    /**
     * Polls cond and runs pending main-looper tasks each round, so work the view model posts to
     * the main thread can progress; after ms it fails with "timed out".
     */
    private fun waitFor(ms: Long = 5_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun startTracker() {
        if (tracker != null) return
        // Uses the java launcher of the JVM running the tests to run the stub's source file, with
        // the port as its only argument and output discarded.
        val java = File(System.getProperty("java.home"), "bin/java").path
        tracker = ProcessBuilder(java, "stubs/tracker/TrackerStub.java", "$trackerPort")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // The stub counts as ready once a TCP connect succeeds, with up to 20 s allowed for it to
        // start and bind.
        waitFor(20_000) { runCatching { Socket(host, trackerPort).close() }.isSuccess }
    }

    @Before
    fun setUp() {
        io { AppDatabase.getDatabase(ctx).clearAllTables() }
        val port = freePort()
        // Port and tracker settings are written before the view model is created, so it sees them
        // from its first start.
        ctx.getSharedPreferences("komunikace_p2p", 0).edit().clear().putInt("preferred_port", port)
            .putString("tracker_host", host).putInt("tracker_port", trackerPort).commit()
        vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(ctx))[ChatViewModel::class.java]
        vm.checkIdentity(UserIdentity("alice", "Alice", privateKeyBase64 = "PRIV_A", publicKeyBase64 = "KEY_A"))
        // Passes only when the view model's server reports the preferred port written above.
        waitFor { vm.myServerPort == port }
    }

    @After
    fun tearDown() {
        // Clearing the store calls onCleared on the view model created in setUp.
        store.clear()
    }

    @Test
    fun directPayloadArrivesAndMarksSenderOnlineAtItsAddress() {
        val bob = P2PConnectionManager()
        assertTrue(io { bob.sendPayload(host, vm.myServerPort, NetworkPayload("ROLE_UPDATE", "bob", 9123, "Moderátor")) })
        // sendPayload's result only says the send went through; the role change is checked by
        // polling alice's database.
        waitFor { io { vm.peerProfileDao.getPeer("bob") }?.role == "Moderátor" }
        val row = io { vm.peerProfileDao.getPeer("bob") }!!
        // The sender is stored as ONLINE at the connection's address, with the port the payload
        // carried.
        assertEquals(listOf("ONLINE", host, "9123"), listOf(row.status, row.lastKnownIp, "${row.lastKnownPort}"))
        // A payload that gives no port keeps the stored one.
        assertTrue(io { bob.sendPayload(host, vm.myServerPort, NetworkPayload("ROLE_UPDATE", "bob", 0, "Správce")) })
        waitFor { io { vm.peerProfileDao.getPeer("bob") }?.role == "Správce" }
        assertEquals(9123, io { vm.peerProfileDao.getPeer("bob") }!!.lastKnownPort)
    }

    @Test
    fun payloadToPeerOfflineOnTcpIsRelayedAndArrivesAtItsNextSync() {
        startTracker()
        val bob = TrackerClient()
        // freePort leaves nothing listening on this port, so any direct send to bob there fails.
        val deadPort = freePort()
        val payload = NetworkPayload("ROLE_UPDATE", "alice", vm.myServerPort, "Admin")
        io { bob.syncWithTracker(host, trackerPort, "bob", deadPort, "ONLINE", "KEY_B") }
        // The send still returns true because the payload is left with the tracker for bob.
        assertTrue(io { vm.sendPayloadToPeer("bob", host, deadPort, payload) })
        // Bob's next sync returns the queued payload as JSON, which must decode back to the same
        // payload.
        val got = io { bob.syncWithTracker(host, trackerPort, "bob", deadPort, "ONLINE", "KEY_B") }.messages
        assertEquals(listOf(payload), got.map { appJson.decodeFromString(NetworkPayload.serializer(), it) })
    }

    @Test
    fun holePunchRetriesDirectlyAtTheAddressTheTrackerGives() {
        startTracker()
        val dave = P2PConnectionManager()
        val got = CompletableDeferred<NetworkPayload>()
        val scope = CoroutineScope(Dispatchers.IO)
        // Completes got with the first payload dave receives; later completions have no effect.
        scope.launch { dave.incomingPayloads.collect { got.complete(it.payload) } }
        scope.launch { dave.startServer(freePort()) }
        // startServer runs in its own coroutine; boundPort must move off 9000 before it is
        // registered.
        waitFor { dave.boundPort != 9000 }
        val tracker = TrackerClient()
        io { tracker.syncWithTracker(host, trackerPort, "dave", dave.boundPort, "ONLINE", "KEY_B") }
        val payload = NetworkPayload("ROLE_UPDATE", "alice", vm.myServerPort, "Admin")
        // Alice is given an unbound port, so the payload can only reach dave at the address the
        // tracker holds for him.
        assertTrue(io { vm.sendPayloadToPeer("dave", host, freePort(), payload) })
        assertEquals(payload, io { withTimeout(3_000) { got.await() } })
        // An empty queue shows the payload went directly and was not also relayed.
        assertTrue(io { tracker.syncWithTracker(host, trackerPort, "dave", dave.boundPort, "ONLINE", "KEY_B") }.messages.isEmpty())
        dave.stopServer()
        scope.cancel()
    }

    @Test
    fun withoutTrackerAnUnreachablePeerIsNotDelivered() {
        // The tracker host is blanked after the view model was created, so a failed direct send
        // has no relay to fall back on.
        ctx.getSharedPreferences("komunikace_p2p", 0).edit().putString("tracker_host", "").commit()
        assertFalse(io { vm.sendPayloadToPeer("bob", host, freePort(), NetworkPayload("ROLE_UPDATE", "alice", 1, "x")) })
    }

    @Test
    fun syncListsRegisteredPeersDeliversQueuedPayloadsAndSweepsStalePeers() {
        startTracker()
        // carol is stored as ONLINE with lastSeen 1 ms after the epoch; the sync must sweep her to
        // OFFLINE.
        io { vm.peerProfileDao.insert(PeerProfile("carol", "Carol", "", status = "ONLINE", lastSeen = 1L)) }
        val erin = TrackerClient()
        io {
            erin.syncWithTracker(host, trackerPort, "erin", 9555, "ONLINE", "KEY_E")
            // The payload is queued at the tracker for alice before her sync runs.
            erin.sendRelayMessage(host, trackerPort, "alice", NetworkPayload("ROLE_UPDATE", "erin", 9555, "Moderátor"))
            vm.syncTrackerOnce()
        }
        // The role reaching erin's row shows the sync delivered the queued payload.
        waitFor { io { vm.peerProfileDao.getPeer("erin") }?.role == "Moderátor" }
        val peers = io { vm.knownPeers.first() }.associateBy { it.peerId }
        val b = peers.getValue("erin")
        assertEquals(listOf("ONLINE", host, "9555", "KEY_E"), listOf(b.status, b.lastKnownIp, "${b.lastKnownPort}", b.publicKeyBase64))
        assertEquals("OFFLINE", peers.getValue("carol").status)
        // The tracker lists alice too, but her own entry must not be stored as a peer.
        assertFalse("alice" in peers)
    }

    @Test
    fun presenceChangeReachesTheTracker() {
        startTracker()
        vm.updateMyPresence("BACKGROUND")
        // A separate client, frank, reads the tracker's peer list until alice shows up with the
        // new status.
        waitFor {
            io { TrackerClient().syncWithTracker(host, trackerPort, "frank", 9555, "ONLINE", "") }.peers.any { it.peerId == "alice" && it.status == "BACKGROUND" }
        }
    }
}
