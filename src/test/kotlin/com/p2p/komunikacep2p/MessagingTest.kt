/*
 * Robolectric tests of ChatViewModel messaging over real loopback TCP, with a second
 * P2PConnectionManager acting as the other party. setUp clears the database, stores an identity
 * with a fresh key pair and fixes the app's server port through shared preferences. It waits until
 * the view model has checked registration and bound that port, and only then creates the peer.
 * Peer records every payload it receives, answers key exchanges unless switched off, and can open
 * messages addressed to it or seal messages for the app with the same compression and encryption
 * the app uses. Tests poll the database, the received payloads, toasts and notifications through
 * waitFor, which keeps the main looper running.
 */
package com.p2p.komunikacep2p

import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.p2p.komunikacep2p.data.*
import com.p2p.komunikacep2p.network.*
import com.p2p.komunikacep2p.ui.chat.*
import com.p2p.komunikacep2p.utils.*
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlinx.coroutines.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val crypto = CryptoManager()
    /**
     * The same database instance the view model uses, so rows written by the app can be read here
     * directly.
     */
    private val db = AppDatabase.getDatabase(ctx)
    private lateinit var vm: ChatViewModel
    private lateinit var bob: Peer

    private val LO = "127.0.0.1"
    /**
     * Binds a socket to port 0 only to learn a free port, and closes it right away.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }
    private fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }
    /**
     * Polls cond about every 20 ms and idles the Robolectric main looper each round, so work
     * posted to the main thread (toasts, state updates) runs. The test fails with "timed out" once
     * ms milliseconds pass without cond holding.
     */
    private fun waitFor(ms: Long = 10000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }
    /**
     * Waits ms milliseconds while still idling the looper; the extra second keeps waitFor's own
     * limit from firing first, e.g. pause(1000) gets a 2000 ms limit.
     */
    private fun pause(ms: Long) { val end = System.currentTimeMillis() + ms; waitFor(ms + 1000) { System.currentTimeMillis() > end } }
    private fun row(id: String) = io { db.messageDao().getMessageById(id) }
    /**
     * Sends from the app to the peer's loopback port; type defaults to TEXT, and delayMinutes
     * above zero schedules the message.
     */
    private fun toBob(text: String, type: String = "TEXT", fileName: String? = null, delayMinutes: Int = 0) =
        vm.sendMessage(bob.id, LO, bob.port, text, type, fileName, delayMinutes = delayMinutes)
    private fun bobRow() = io { db.peerProfileDao().getPeer("Bob_peer")!! }
    /**
     * Rows returned by getPendingMessagesForPeer for Bob_peer at the current time; tests compare
     * their content and status.
     */
    private fun myRows() = io { db.messageDao().getPendingMessagesForPeer("Bob_peer", System.currentTimeMillis()) }

    /** The other party: own key pair and TCP endpoint. */
    inner class Peer(val id: String) {
        /**
         * first is the public key handed out in exchanges; second is the private key that open()
         * decrypts with.
         */
        val keys = crypto.generateNewKeyPair()
        val net = P2PConnectionManager()
        val port = freePort()
        /**
         * A copy-on-write list, because the collector coroutine appends to it while the test
         * thread reads it.
         */
        val got = CopyOnWriteArrayList<NetworkPayload>()
        /**
         * When false, an incoming KEY_EXCHANGE gets no reply, so the app learns no key for this
         * peer.
         */
        var answerKeys = true
        val scope = CoroutineScope(Dispatchers.IO)
        init {
            // Each payload is recorded before any reply is sent; a KEY_EXCHANGE is answered with a
            // KEY_EXCHANGE_REPLY carrying this peer's public key.
            scope.launch { net.incomingPayloads.collect { got += it.payload; if (answerKeys && it.payload.type == "KEY_EXCHANGE") send("KEY_EXCHANGE_REPLY", exchange()) } }
            scope.launch { net.startServer(port) }
            // The constructor blocks until the server reports the chosen port as bound, so the app
            // can reach the peer as soon as the object exists.
            waitFor { net.boundPort == port }
        }
        fun exchange() = appJson.encodeToString(PeerExchangeData.serializer(), PeerExchangeData(keys.first, "", "", "", "Běžný Uživatel"))
        fun payload(type: String, data: String) = NetworkPayload(type, id, port, data)
        /**
         * Targets the app's own server port and blocks until sendPayload returns.
         */
        fun send(type: String, data: String) = runBlocking { net.sendPayload(LO, vm.myServerPort, payload(type, data)) }
        /**
         * Keeps only MESSAGE payloads and decodes their data back into Message objects.
         */
        fun messages() = got.filter { it.type == "MESSAGE" }.map { appJson.decodeFromString(Message.serializer(), it.data) }
        /**
         * Reverses the app's sending path: decrypt with the private key first, then decompress.
         */
        fun open(m: Message) = CompressionHelper.decompress(crypto.decryptData(m.content, keys.second))
        /**
         * Compresses the bytes, encrypts them with the app's public key and serialises a copy of m
         * carrying that content.
         */
        fun sealFor(m: Message, bytes: ByteArray) = appJson.encodeToString(Message.serializer(),
            m.copy(content = crypto.encryptData(CompressionHelper.compress(bytes), vm.myPublicKey)))
        /**
         * Stores the peer with its real public key and endpoint, so the app can encrypt for it
         * without a key exchange.
         */
        fun knownByApp() = io { db.peerProfileDao().insert(PeerProfile(id, id, keys.first, "ONLINE", lastKnownIp = LO, lastKnownPort = port)) }
    }

    @Before
    fun setUp() {
        val appPort = freePort()
        // commit() writes synchronously, so the ChatViewModel created below reads the chosen port;
        // clear() drops settings left over from earlier tests.
        ctx.getSharedPreferences("komunikace_p2p", 0).edit().clear().putInt("preferred_port", appPort).commit()
        val (pub, priv) = crypto.generateNewKeyPair()
        val me = UserIdentity("Alice_app", "Alice_app", privateKeyBase64 = priv, publicKeyBase64 = pub, isActive = true)
        io { db.clearAllTables(); db.userIdentityDao().insert(me) }
        vm = ChatViewModel(ctx)
        waitFor { vm.isRegistrationChecked.value }
        // checkIdentity is called only after the registration check has finished; waiting for
        // myServerPort then proves the server bound the chosen port.
        vm.checkIdentity(me)
        waitFor { vm.myServerPort == appPort }
        // Created last, because Peer.send depends on vm.myServerPort.
        bob = Peer("Bob_peer")
    }

    @After
    fun tearDown() { vm.p2pConnectionManager.stopServer(); bob.net.stopServer(); bob.scope.cancel() }

    @Test
    fun textBothWaysAfterKeyExchangeWithReceiptsAndNotification() {
        toBob("Ahoj Bobe")
        waitFor { bob.messages().isNotEmpty() }
        // distinctBy tolerates the same message arriving more than once, while single() still
        // requires exactly one distinct id.
        val sent = bob.messages().distinctBy { it.id }.single()
        assertEquals("Ahoj Bobe", String(bob.open(sent)))
        waitFor { row(sent.id)?.status == "SENT" }
        // The receipt's data is the message id, which moves the row from SENT to READ.
        bob.send("READ_RECEIPT", sent.id)
        waitFor { row(sent.id)?.status == "READ" }

        // The content is empty here; sealFor replaces it with the encrypted text.
        val reply = Message("m-bob-1", bob.id, "Alice_app", "", 1L, true)
        bob.send("MESSAGE", bob.sealFor(reply, "Čau Alice".toByteArray()))
        waitFor { row("m-bob-1") != null }
        val stored = row("m-bob-1")!!
        // An incoming text is stored decrypted, with status DELIVERED and isFromMe false.
        assertEquals(listOf("Čau Alice", "DELIVERED", false), listOf(stored.content, stored.status, stored.isFromMe))
        val notes = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        waitFor { notes.allNotifications.isNotEmpty() }
        // The notification's tap intent must open MainActivity with target_peer_id set to the
        // sender.
        val tap = shadowOf(notes.allNotifications.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals(bob.id, tap.getStringExtra("target_peer_id"))
        // Sending the receipt also marks the local row as READ, as asserted below.
        runBlocking { vm.sendReadReceipt("m-bob-1", bob.id, LO, bob.port) }
        waitFor { bob.got.any { it.type == "READ_RECEIPT" && it.data == "m-bob-1" } }
        assertEquals("READ", row("m-bob-1")!!.status)

        // A key exchange under Bob's id with another key leaves Bob's stored key.
        bob.send("KEY_EXCHANGE", appJson.encodeToString(PeerExchangeData.serializer(), PeerExchangeData(crypto.generateNewKeyPair().first, "", "", "", "")))
        // pause rather than waitFor, because the expected result is that nothing changes; one
        // second gives the app time to process the payload.
        pause(1000)
        assertEquals(bob.keys.first, bobRow().publicKeyBase64)
    }

    @Test
    fun withoutKeyPendingUntilKeyExchangeScheduledWaits() {
        // The peer never answers, and knownByApp is not called, so the app has no key for
        // Bob_peer.
        bob.answerKeys = false
        toBob("později", delayMinutes = 5)
        toBob("hned")
        waitFor { bob.got.any { it.type == "KEY_EXCHANGE" } }
        // For about 2.3 s neither message may leave, and both rows stay PENDING.
        pause(2300)
        assertEquals(listOf("PENDING", "PENDING"), myRows().map { it.status })
        assertTrue(bob.messages().isEmpty())
        // The peer's own KEY_EXCHANGE supplies the key; the app replies and sends only the
        // immediate message, while the 5-minute one stays PENDING.
        bob.send("KEY_EXCHANGE", bob.exchange())
        waitFor { bob.messages().isNotEmpty() }
        assertEquals(listOf("hned"), bob.messages().map { String(bob.open(it)) })
        assertTrue(bob.got.any { it.type == "KEY_EXCHANGE_REPLY" })
        waitFor { myRows().map { it.content to it.status }.toSet() == setOf("později" to "PENDING", "hned" to "SENT") }
    }

    @Test
    fun deleteForEveryoneRemovesItOnBothSides() {
        bob.knownByApp()
        toBob("smaž mě")
        waitFor { bob.messages().isNotEmpty() }
        val id = bob.messages().single().id
        // Deletes the local row and sends DELETE_MESSAGE carrying the id to the peer's port.
        vm.deleteMessageForEveryone(id, LO, bob.port)
        waitFor { bob.got.any { it.type == "DELETE_MESSAGE" && it.data == id } }
        assertNull(row(id))
    }

    @Test
    fun largeFileGoesInChunksAndArrivesWithSameBytes() {
        bob.knownByApp()
        // 600 KiB, which must be split into more than one chunk (asserted below).
        val bytes = Random.nextBytes(600 * 1024)
        val src = File(ctx.filesDir, "foto.bin").apply { writeBytes(bytes) }
        toBob(src.absolutePath, "FILE", "foto.bin")
        fun chunk(p: NetworkPayload) = appJson.decodeFromString(FileChunkData.serializer(), p.data)
        // Every chunk carries totalChunks, so the first one tells how many payloads to wait for.
        waitFor { bob.got.isNotEmpty() && bob.got.size == chunk(bob.got[0]).totalChunks }
        assertTrue(bob.got.size > 1 && bob.got.all { it.type == "FILE_CHUNK" })
        // Sorting by chunkIndex makes reassembly independent of arrival order; the joined bytes
        // form a whole serialised NetworkPayload whose data is the Message JSON.
        val joined = bob.got.map { chunk(it) }.sortedBy { it.chunkIndex }
            .fold(ByteArray(0)) { all, c -> all + Base64.decode(c.base64Data, Base64.NO_WRAP) }
        val msg = appJson.decodeFromString(Message.serializer(), appJson.decodeFromString(NetworkPayload.serializer(), String(joined)).data)
        assertArrayEquals(bytes, bob.open(msg))

        // Reverse direction: the same bytes are sealed under a new id and file name, and the view
        // model's own chunking sends them to its own port, so the app's receiving side reassembles
        // them.
        val back = bob.payload("MESSAGE", bob.sealFor(msg.copy(id = "f-bob", senderId = bob.id, receiverId = "Alice_app", fileName = "zpet.bin"), bytes))
        assertTrue(runBlocking { vm.sendInChunks("Alice_app", LO, vm.myServerPort, back) })
        waitFor { row("f-bob") != null }
        // For a FILE message, the stored content is the path of the saved file.
        assertArrayEquals(bytes, File(row("f-bob")!!.content).readBytes())
    }

    @Test
    fun twoReceivedFilesWithTheSameNameKeepTheirOwnBytes() {
        val first = Random.nextBytes(5_000)
        val second = Random.nextBytes(7_000)
        for ((id, bytes) in listOf("pdf-1" to first, "pdf-2" to second))
            // Both messages use the file name faktura.pdf, so each row must point at its own file
            // with its own bytes.
            bob.send("MESSAGE", bob.sealFor(Message(id, bob.id, "Alice_app", "", 1L, true, "FILE", fileName = "faktura.pdf"), bytes))
        waitFor { row("pdf-1") != null && row("pdf-2") != null }
        assertArrayEquals(first, File(row("pdf-1")!!.content).readBytes())
        assertArrayEquals(second, File(row("pdf-2")!!.content).readBytes())
    }

    @Test
    fun afterBlockedNotificationOnlyOneLastMessageGoesOut() {
        bob.knownByApp()
        bob.send("BLOCKED_NOTIFICATION", "")
        // The empty BLOCKED_NOTIFICATION sets blockedByPeer on the peer's row.
        waitFor { bobRow().blockedByPeer }
        toBob("poslední")
        // After being blocked, the first message goes out and the second is refused; each outcome
        // is read from the latest toast text.
        waitFor { ShadowToast.getTextOfLatestToast() == "Odeslána vaše 1 poslední zpráva blokujícímu." }
        toBob("ještě jedna")
        waitFor { ShadowToast.getTextOfLatestToast() == "Svoji 1 poslední zprávu blokujícímu jste již vyčerpali!" }
        // Only the first of the two texts is stored.
        assertEquals(listOf("poslední"), myRows().map { it.content })
        bob.send("UNBLOCKED_NOTIFICATION", "")
        waitFor { !bobRow().blockedByPeer }
    }

    @Test
    fun translationUsesTheEndpointSetting() {
        val port = freePort()
        // Runs the stub's Java source in a separate JVM, passing the port as its argument; the
        // path is resolved against the working directory.
        val stub = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/translation/TranslationStub.java", "$port").start()
        try {
            ctx.getSharedPreferences("komunikace_p2p", 0).edit().putString("translation_endpoint", "http://127.0.0.1:$port/translate").commit()
            // Allows up to 15 s for the stub JVM to start accepting connections.
            waitFor(15000) { runCatching { java.net.Socket(LO, port).close() }.isSuccess }
            val msg = Message("t1", bob.id, "Alice_app", "hello world", 1L, false)
            io { db.messageDao().insertMessage(msg) }
            // The endpoint comes from the preference set above, and the result lands in the row's
            // translatedContent.
            vm.translateMessage(msg)
            waitFor { row("t1")?.translatedContent == "[cs] ahoj svět" }
        } finally { stub.destroy() }
    }

    @Test
    fun encryptionRoundTripsAndWrongKeysFail() {
        // Round trips through the key-pair and AES paths on 300 000 random bytes; decrypting with
        // a different key of the same kind must throw.
        val (pub, priv) = crypto.generateNewKeyPair()
        val data = Random.nextBytes(300_000)
        assertArrayEquals(data, crypto.decryptData(crypto.encryptData(data, pub), priv))
        assertThrows(Exception::class.java) { crypto.decryptData(crypto.encryptData(data, pub), bob.keys.second) }
        val aes = crypto.generateAesKey()
        assertArrayEquals(data, crypto.decryptWithAesKey(crypto.encryptWithAesKey(data, aes), aes))
        assertThrows(Exception::class.java) { crypto.decryptWithAesKey(crypto.encryptWithAesKey(data, aes), crypto.generateAesKey()) }
    }
}
