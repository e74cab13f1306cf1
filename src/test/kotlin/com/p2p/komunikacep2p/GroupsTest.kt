/*
 * Checks groups and channels on a ChatViewModel with no activity, talking to two further parties,
 * Bohous and Cyril. Each party is built from the project's P2PConnectionManager on a free local
 * port and stored as a peer profile with its own key pair. Each party's collector on the shared IO
 * scope appends every payload it receives to its got list. Tests wait on those lists and on the
 * database through waitFor, which evaluates its condition on IO and idles the main looper between
 * polls. Invites carry the group AES key encrypted with the member's public key; key() and open()
 * undo that and the per-message encryption and compression.
 */
package com.p2p.komunikacep2p

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.p2p.komunikacep2p.data.AppDatabase
import com.p2p.komunikacep2p.data.GroupProfile
import com.p2p.komunikacep2p.data.Message
import com.p2p.komunikacep2p.data.PeerProfile
import com.p2p.komunikacep2p.data.UserIdentity
import com.p2p.komunikacep2p.network.GroupInviteData
import com.p2p.komunikacep2p.network.NetworkPayload
import com.p2p.komunikacep2p.network.P2PConnectionManager
import com.p2p.komunikacep2p.nsd.NsdHelper
import com.p2p.komunikacep2p.ui.chat.ChatViewModel
import com.p2p.komunikacep2p.ui.chat.GroupChatScreen
import com.p2p.komunikacep2p.ui.chat.createGroup
import com.p2p.komunikacep2p.ui.chat.sendGroupMessage
import com.p2p.komunikacep2p.utils.CompressionHelper
import com.p2p.komunikacep2p.utils.CryptoManager
import com.p2p.komunikacep2p.utils.appJson
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class GroupsTest {
    /**
     * Used only by the channel UI test; the other tests run without Compose content.
     */
    @get:Rule val rule = createComposeRule()

    private val crypto = CryptoManager()
    /**
     * Owns both parties' collectors and servers; cancelled in tearDown.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The process-wide database the view model also uses, so rows it writes are visible here.
     */
    private val db = AppDatabase.getDatabase(app)
    private lateinit var vm: ChatViewModel
    private lateinit var b: Peer
    private lateinit var c: Peer

    /** Another party built from the project's classes: a P2P server and a key pair. */
    inner class Peer(val id: String) {
        /**
         * A free port reserved and released; the party's server then listens there, and its
         * profile points the view model at it.
         */
        val port = ServerSocket(0).use { it.localPort }
        val keys = crypto.generateNewKeyPair()
        val conn = P2PConnectionManager()
        /**
         * Written by the collector coroutine and read from the test thread, hence a copy-on-write
         * list.
         */
        val got = CopyOnWriteArrayList<NetworkPayload>()
        init {
            scope.launch { conn.incomingPayloads.collect { got += it.payload } }
            scope.launch { conn.startServer(port) }
            // Blocks until the profile is stored, so the view model can address this party as soon
            // as the constructor returns.
            io { db.peerProfileDao().insert(PeerProfile(id, id, keys.first, lastKnownIp = "127.0.0.1", lastKnownPort = port)) }
        }
        /**
         * Sends to the view model's live server port, giving this party's id and port as the
         * sender.
         */
        fun send(type: String, data: String) = runBlocking { conn.sendPayload("127.0.0.1", vm.myServerPort, NetworkPayload(type, id, port, data)) }
        fun of(type: String) = got.filter { it.type == type }
        /**
         * Decodes the invite, decrypts its encryptedGroupKey with this party's private key and
         * returns the Base64 AES key as text, ready to compare with groupAesKeyBase64.
         */
        fun key(invite: NetworkPayload) = String(crypto.decryptData(appJson.decodeFromString(GroupInviteData.serializer(), invite.data).encryptedGroupKey, keys.second))
        fun open(p: NetworkPayload, key: String): ByteArray {
            val m = appJson.decodeFromString(Message.serializer(), p.data)
            // Decrypts the message content with the group key, then decompresses it.
            return CompressionHelper.decompress(crypto.decryptWithAesKey(m.content, key))
        }
    }

    /**
     * Runs the block on the IO dispatcher and blocks the caller until it returns.
     */
    private fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /**
     * Polls for up to 8 s; the label names the wait in the timeout message.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!io(cond)) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    @Before
    fun setUp() {
        // Clears tables and preferences directly. The clear must come before the parties are
        // built, because their constructors insert profiles.
        io { db.clearAllTables() }
        val port = ServerSocket(0).use { it.localPort }
        app.getSharedPreferences("komunikace_p2p", 0).edit().clear().putInt("preferred_port", port).commit()
        val keys = crypto.generateNewKeyPair()
        vm = ChatViewModel(app)
        // A real key pair is needed, since invites are encrypted for myPublicKey.
        vm.checkIdentity(UserIdentity("Alenka", "Alenka", privateKeyBase64 = keys.second, publicKeyBase64 = keys.first, isActive = true))
        // The parties are created only after the view model's server is listening.
        waitFor("app server") { vm.myServerPort == port }
        b = Peer("Bohous")
        c = Peer("Cyril")
    }

    @After
    fun tearDown() {
        scope.cancel()
        vm.p2pConnectionManager.stopServer()
        b.conn.stopServer()
        c.conn.stopServer()
    }

    @Test
    fun createdGroupReachesBothMembersAndItsMessagesTravelEncrypted() {
        // The last flag is off here and on in the channel tests.
        vm.createGroup("Parta", setOf(b.id, c.id), false)
        waitFor("invites") { b.of("GROUP_INVITE").isNotEmpty() && c.of("GROUP_INVITE").isNotEmpty() }
        val group = io { db.groupDao().getAllGroupsSync().single() }
        // Each member's decrypted invite key must equal the key stored with the group.
        assertEquals(group.groupAesKeyBase64, b.key(b.of("GROUP_INVITE").single()))
        assertEquals(group.groupAesKeyBase64, c.key(c.of("GROUP_INVITE").single()))
        // The creator is ADMIN, and both invited parties are MEMBERs.
        assertEquals(mapOf("Alenka" to "ADMIN", b.id to "MEMBER", c.id to "MEMBER"), io { db.groupDao().getGroupMembersSync(group.groupId) }.associate { it.peerId to it.role })

        vm.sendGroupMessage(group.groupId, "Ahoj všichni")
        waitFor("group message") { b.of("GROUP_MESSAGE").isNotEmpty() && c.of("GROUP_MESSAGE").isNotEmpty() }
        // Both members can read the group message with the group key alone.
        for (p in listOf(b, c)) assertEquals("Ahoj všichni", String(p.open(p.of("GROUP_MESSAGE").single(), group.groupAesKeyBase64)))

        // Pinning a group message pins it here and tells the members.
        val sentId = io { db.messageDao().getMessagesForGroupSync(group.groupId, System.currentTimeMillis()) }.single().id
        // Pinning marks the stored message and sends GROUP_PIN to every member.
        vm.toggleMessagePinned(sentId, true)
        waitFor("pin") { b.of("GROUP_PIN").isNotEmpty() && c.of("GROUP_PIN").isNotEmpty() }
        assertEquals(true, io { db.messageDao().getMessageById(sentId)!! }.isPinned)

        // Bohouš answers: stored decrypted, not as the app's own message.
        val reply = Message("m-b", b.id, group.groupId, crypto.encryptWithAesKey(CompressionHelper.compress("Čau".toByteArray()), group.groupAesKeyBase64), 5, true, groupId = group.groupId)
        b.send("GROUP_MESSAGE", appJson.encodeToString(Message.serializer(), reply))
        waitFor("reply stored") { db.messageDao().getMessageById("m-b") != null }
        val stored = io { db.messageDao().getMessageById("m-b")!! }
        assertEquals("Čau" to false, stored.content to stored.isFromMe)
        // Two pictures under one file name keep their own bytes.
        for ((id, size) in listOf("m-f1" to 100, "m-f2" to 200)) b.send("GROUP_MESSAGE", appJson.encodeToString(Message.serializer(), Message(id, b.id, group.groupId,
            crypto.encryptWithAesKey(CompressionHelper.compress(ByteArray(size)), group.groupAesKeyBase64), 6, true, "IMAGE", fileName = "foto.jpg", groupId = group.groupId)))
        waitFor("pictures") { listOf("m-f1", "m-f2").all { db.messageDao().getMessageById(it) != null } }
        assertEquals(listOf(100L, 200L), listOf("m-f1", "m-f2").map { File(io { db.messageDao().getMessageById(it)!! }.content).length() })

        // Sync: the history a member sends lands once and from this side's point of view.
        val mine = io { db.messageDao().getMessagesForGroupSync(group.groupId, System.currentTimeMillis()) }.first { it.isFromMe }
        // The history holds a copy of the app's own message with altered content and isFromMe
        // false, plus one message new to this side.
        val history = listOf(mine.copy(content = "cizí cesta", isFromMe = false), Message("m-h", b.id, group.groupId, "Starší", 1, true, groupId = group.groupId))
        b.send("SYNC_GROUP_RESPONSE", appJson.encodeToString(Pair(group.groupId, history)))
        waitFor("history") { db.messageDao().getMessageById("m-h") != null }
        assertEquals(false, io { db.messageDao().getMessageById("m-h")!! }.isFromMe)
        // The existing own message keeps its content and isFromMe, so the synced copy does not
        // replace it.
        assertEquals("Ahoj všichni" to true, io { db.messageDao().getMessageById(mine.id)!! }.let { it.content to it.isFromMe })
    }

    @Test
    fun channelFoundBySearchIsJoinedAndItsHistoryArrives() {
        // Created with no members and the channel flag set.
        vm.createGroup("Zprávy z obce", emptySet(), true)
        waitFor("channel") { db.groupDao().getAllGroupsSync().isNotEmpty() }
        val channel = io { db.groupDao().getAllGroupsSync().single() }
        // 3000 bytes with varying values, so the photo can be told from the text post and compared
        // exactly.
        val photo = File(app.filesDir, "foto.jpg").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        vm.sendGroupMessage(channel.groupId, "První oznámení")
        vm.sendGroupMessage(channel.groupId, photo.absolutePath, "IMAGE", "foto.jpg")
        waitFor("posts") { db.messageDao().getMessagesForGroupSync(channel.groupId, System.currentTimeMillis()).size == 2 }

        // The query's case differs from the channel name; the reply must still find the channel.
        b.send("SEARCH_CHANNELS", "zprávy")
        waitFor("search reply") { b.of("SEARCH_CHANNELS_REPLY").isNotEmpty() }
        val found = appJson.decodeFromString<List<GroupProfile>>(b.of("SEARCH_CHANNELS_REPLY").single().data)
        // The search reply lists the channel with an empty key field.
        assertEquals(listOf(channel.groupId to ""), found.map { it.groupId to it.groupAesKeyBase64 })

        b.send("JOIN_CHANNEL", found.single().groupId)
        waitFor("key and history") { b.of("GROUP_INVITE").isNotEmpty() && b.of("GROUP_MESSAGE").size == 2 }
        val key = b.key(b.of("GROUP_INVITE").single())
        // The invite's group profile also leaves the key empty; the key travels only in encrypted
        // form.
        assertEquals("", appJson.decodeFromString(GroupInviteData.serializer(), b.of("GROUP_INVITE").single().data).groupProfile.groupAesKeyBase64)
        // Sorting by size puts the short text before the 3000-byte photo.
        val history = b.of("GROUP_MESSAGE").map { b.open(it, key) }.sortedBy { it.size }
        assertEquals("První oznámení", String(history[0]))
        assertArrayEquals(photo.readBytes(), history[1])
        // Joining adds the searching party as a FOLLOWER.
        assertTrue(io { db.groupDao().getGroupMembersSync(channel.groupId) }.any { it.peerId == b.id && it.role == "FOLLOWER" })
    }

    @Test
    fun joinedChannelShowsTheAdminNoticeAndRefusesPostsFromFollowers() {
        val key = crypto.generateAesKey()
        // A channel profile with an empty key field and b.id among its fields, returned as the
        // search result.
        val channel = GroupProfile("kanal-b", "Bohoušův kanál", "", b.id, 1, isChannel = true)
        val opened = mutableStateOf<String?>(null)
        val nsdHelper = NsdHelper(app)
        // The main screen shows until its callback sets opened, then the group chat for that id
        // replaces it.
        rule.setContent {
            opened.value?.let { GroupChatScreen(it, vm, {}, {}) }
                ?: MainScreenContainer(nsdHelper, vm, {}, {}, { opened.value = it }, {})
        }
        rule.onNodeWithContentDescription("Hledat kanály").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("kanál")
        rule.onNodeWithText("Hledat").performClick()
        waitFor("search request") { b.of("SEARCH_CHANNELS").isNotEmpty() }
        // The typed query travels unchanged as the request's data.
        assertEquals("kanál", b.of("SEARCH_CHANNELS").single().data)
        b.send("SEARCH_CHANNELS_REPLY", appJson.encodeToString(listOf(channel)))
        rule.waitUntil(5000) { rule.onAllNodesWithText("Bohoušův kanál").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Sluiti").performClick()
        rule.waitForIdle()
        // Tapping the result opens its chat at once, before any key has arrived.
        assertEquals(channel.groupId, opened.value)
        waitFor("join request") { b.of("JOIN_CHANNEL").isNotEmpty() }
        assertEquals(channel.groupId, b.of("JOIN_CHANNEL").single().data)
        // The key is encrypted with the view model's public key, as an admin's invite would be.
        b.send("GROUP_INVITE", appJson.encodeToString(GroupInviteData.serializer(), GroupInviteData(channel, crypto.encryptData(key.toByteArray(), vm.myPublicKey))))
        waitFor("invite accepted") { db.groupDao().getGroup(channel.groupId) != null }
        assertEquals(key, io { db.groupDao().getGroup(channel.groupId)!! }.groupAesKeyBase64)

        // A follower's post is refused: the admin-only notice shows and the input field is gone.
        vm.sendGroupMessage(channel.groupId, "Smím?")
        rule.waitUntil(5000) { rule.onAllNodesWithText("Tento kanál je určen pouze pro oznámení administrátorů.").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Napsat skupinovou zprávu...").assertDoesNotExist()
        Thread.sleep(300)
        // The 300 ms pause lets any stored or sent post appear before none is asserted.
        assertEquals(0, io { db.messageDao().getMessagesForGroupSync(channel.groupId, System.currentTimeMillis()) }.size)
        assertTrue(b.of("GROUP_MESSAGE").isEmpty())
    }
}
