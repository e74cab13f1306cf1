package com.p2p.komunikacep2p.data

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private lateinit var db: AppDatabase

    @Before
    fun setUp() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    }

    @After
    fun tearDown() = db.close()

    private fun msg(
        id: String, from: String = "me", to: String = "peer", ts: Long = 1,
        status: String = "SENT", expiresAt: Long? = null, groupId: String? = null
    ) = Message(id, from, to, "text $id", ts, from == "me", status = status, expiresAt = expiresAt, groupId = groupId)

    @Test
    fun expiredMessagesAreHiddenThenDeletedWhileNonExpiringOnesStay() = runBlocking {
        val dao = db.messageDao()
        dao.insertMessage(msg("keep", ts = 1))
        dao.insertMessage(msg("old", ts = 2, expiresAt = 900))
        dao.insertMessage(msg("later", ts = 3, expiresAt = 1500))

        val visible = dao.getMessagesWithPeer("peer", 1000).first()
        assertEquals(listOf("keep", "later"), visible.map { it.id })
        assertNull(visible[0].expiresAt)
        assertEquals(1500L, visible[1].expiresAt)

        dao.deleteExpiredMessages(1000)
        assertEquals(listOf("keep", "later"), dao.getMessagesWithPeerFlow("peer").first().map { it.id })
        dao.deleteExpiredMessages(1500)
        assertEquals(listOf("keep"), dao.getMessagesWithPeerFlow("peer").first().map { it.id })
    }

    @Test
    fun pendingMessagesForPeerAreItsUnexpiredOutgoingRowsOldestFirst() {
        val dao = db.messageDao()
        dao.insertMessage(msg("p2", ts = 20, status = "PENDING"))
        dao.insertMessage(msg("p1", ts = 10, status = "PENDING"))
        dao.insertMessage(msg("sent", ts = 15, status = "SENT"))
        dao.insertMessage(msg("expired", ts = 5, status = "PENDING", expiresAt = 50))
        dao.insertMessage(msg("other", ts = 1, to = "someoneElse", status = "PENDING"))

        val rows = dao.getPendingMessagesForPeer("peer", 100)
        assertEquals(listOf("p1", "sent", "p2"), rows.map { it.id })
        assertEquals(listOf("p1", "p2"), rows.filter { it.status == "PENDING" }.map { it.id })
    }

    @Test
    fun markMessageAsReadLowersUnreadCountAndReadsBackAsRead() {
        val dao = db.messageDao()
        dao.insertMessage(msg("in1", from = "peer", to = "me", status = "DELIVERED"))
        dao.insertMessage(msg("in2", from = "peer", to = "me", status = "DELIVERED"))
        dao.insertMessage(msg("g1", from = "peer", to = "grp", groupId = "grp"))
        assertEquals(3, dao.getUnreadCountForPeerSync("peer"))
        assertEquals(1, dao.getUnreadCountForGroupSync("grp"))

        dao.markMessageAsRead("in1")
        dao.markMessageAsRead("g1")
        assertEquals(1, dao.getUnreadCountForPeerSync("peer"))
        assertEquals(0, dao.getUnreadCountForGroupSync("grp"))
        assertEquals("READ", dao.getMessageById("in1")!!.status)
        assertEquals("DELIVERED", dao.getMessageById("in2")!!.status)

        dao.updateMessage(dao.getMessageById("in2")!!.copy(status = "READ"))
        assertEquals(0, dao.getUnreadCountForPeerSync("peer"))
    }

    @Test
    fun groupMessagesAndMembersAreKeptPerGroup() {
        val groups = db.groupDao()
        groups.insertGroup(GroupProfile("g1", "Skupina", "a2V5", "me", 1))
        groups.insertMember(GroupMember("g1", "me", "ADMIN"))
        groups.insertMember(GroupMember("g1", "peer", "MEMBER"))
        groups.insertMember(GroupMember("g1", "peer", "FOLLOWER"))
        groups.insertMember(GroupMember("g2", "peer", "MEMBER"))
        assertEquals("Skupina", groups.getGroup("g1")!!.name)
        assertNull(groups.getGroup("g2"))
        assertEquals(
            setOf("me" to "ADMIN", "peer" to "FOLLOWER"),
            groups.getGroupMembersSync("g1").map { it.peerId to it.role }.toSet()
        )

        val dao = db.messageDao()
        dao.insertMessage(msg("a", ts = 2, to = "g1", groupId = "g1"))
        dao.insertMessage(msg("b", ts = 1, from = "peer", to = "g1", groupId = "g1"))
        dao.insertMessage(msg("c", ts = 3, to = "g2", groupId = "g2"))
        dao.insertMessage(msg("d", ts = 4, to = "g1", groupId = "g1", expiresAt = 10))
        assertEquals(listOf("b", "a"), dao.getMessagesForGroupSync("g1", 100).map { it.id })
        assertEquals("a", dao.getLastMessageForGroupSync("g1", 100)!!.id)
    }

    @Test
    fun peersFlowPutsPinnedFirstAndSkipsP2PChatIds() = runBlocking {
        val dao = db.peerProfileDao()
        dao.insert(PeerProfile("alice", "Alice", "k"))
        dao.insert(PeerProfile("P2PChat_x", "Dummy", "k"))
        dao.insert(PeerProfile("bob", "Bob", "k", isPinnedChat = true))
        dao.insert(PeerProfile("carol", "Carol", "k"))

        assertEquals(listOf("bob", "alice", "carol"), dao.getAllPeersFlow().first().map { it.peerId })
    }

    @Test
    fun switchingActiveIdentityLeavesOnlyTheNewOneActive() {
        val dao = db.userIdentityDao()
        dao.insert(UserIdentity("u1", "Jana", privateKeyBase64 = "p1", publicKeyBase64 = "k1", isActive = true))
        dao.insert(UserIdentity("u2", "Petr", privateKeyBase64 = "p2", publicKeyBase64 = "k2"))
        assertEquals("u1", dao.getActiveIdentity()!!.id)

        dao.deactivateAll()
        dao.setActive("u2")
        assertEquals("u2", dao.getActiveIdentity()!!.id)
        assertEquals(listOf("u2"), dao.getAllIdentitiesList().filter { it.isActive }.map { it.id })
    }
}
