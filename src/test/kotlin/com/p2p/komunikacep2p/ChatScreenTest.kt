/*
 * Opens a chat the way a user does and checks sending text, sending a picked image, failing on an
 * unreadable file, opening a link, receiving a message, scheduled sending, search and reactions.
 * The peer is a plain ServerSocket on a daemon thread; it reads one JSON line per connection,
 * decodes it as a NetworkPayload and queues it in received. Outgoing message content is checked by
 * decrypting it with the peer's private key and decompressing it. setUp stores an active identity,
 * the peer with its public key and one incoming message, launches MainActivity, taps the chat icon
 * and waits for that message.
 */
package com.p2p.komunikacep2p

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.p2p.komunikacep2p.data.AppDatabase
import com.p2p.komunikacep2p.data.Message
import com.p2p.komunikacep2p.data.PeerProfile
import com.p2p.komunikacep2p.data.UserIdentity
import com.p2p.komunikacep2p.network.NetworkPayload
import com.p2p.komunikacep2p.network.P2PConnectionManager
import com.p2p.komunikacep2p.ui.chat.MessageReactionData
import com.p2p.komunikacep2p.utils.CompressionHelper
import com.p2p.komunikacep2p.utils.CryptoManager
import com.p2p.komunikacep2p.utils.appJson
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// The chat is opened as a user opens it: from the main screen's chat icon of a stored peer with a key.
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * The Application itself, shared by the database singleton and the preferences.
     */
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * first is the public key, stored in the peer profile; second is the private key, used to read
     * what the app sends.
     */
    private val peerKeys = CryptoManager().generateNewKeyPair()
    /**
     * Opened at construction on a free port, so the port is known when the profile is stored.
     * Closing it in tearDown makes accept throw, which ends the reader loop inside runCatching.
     */
    private val peerServer = ServerSocket(0)
    /**
     * A blocking queue, so tests can wait for the next payload with a timeout.
     */
    private val received = LinkedBlockingQueue<NetworkPayload>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun setUp() {
        val db = AppDatabase.getDatabase(ctx)
        val me = CryptoManager().generateNewKeyPair()
        val identity = UserIdentity("jana_local", "Jana", privateKeyBase64 = me.second, publicKeyBase64 = me.first, isActive = true)
        // freshInstall clears tables and preferences, so the identity, profile, message and port
        // are all written after it.
        freshInstall(ctx)
        // A free port for the app's own server; the incoming-message test reads it back from here.
        ctx.getSharedPreferences("komunikace_p2p", 0).edit().putInt("preferred_port", ServerSocket(0).use { it.localPort }).commit()
        thread(isDaemon = true) {
            runCatching {
                // Connections are served one at a time, and only the first line of each is read
                // before the socket is closed.
                while (true) peerServer.accept().use { s ->
                    received.add(appJson.decodeFromString(NetworkPayload.serializer(), s.getInputStream().bufferedReader().readLine()))
                }
            }
        }
        runBlocking(Dispatchers.IO) {
            db.userIdentityDao().insert(identity)
            db.peerProfileDao().insert(PeerProfile("petr_peer", "Petr", peerKeys.first, lastKnownIp = "127.0.0.1", lastKnownPort = peerServer.localPort))
            // This message both marks the chat as open, through its first word, and carries the
            // link the link test clicks.
            db.messageDao().insertMessage(Message("in1", "petr_peer", "jana_local", "Čau, koukni na https://example.org", 1L, false, status = "READ"))
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // runCatching turns a failed assertExists into false, so waitUntil keeps polling until the
        // chat icon appears.
        rule.waitUntil(5_000) { runCatching { rule.onNodeWithText("💬").assertExists() }.isSuccess }
        rule.onNodeWithText("💬").performClick()
        rule.waitUntil(5_000) { runCatching { rule.onNodeWithText("Čau", substring = true).assertExists() }.isSuccess }
    }

    @After
    fun tearDown() {
        scenario.close()
        peerServer.close()
    }

    // Opening the chat also starts a key exchange with the peer, which these tests skip.
    private fun nextMessagePayload(): NetworkPayload {
        // Waits up to 5 s per poll and drops payloads of other types. If nothing arrives, the null
        // fails the test through !!.
        while (true) received.poll(5, TimeUnit.SECONDS)!!.let { if (it.type == "MESSAGE") return it }
    }

    private fun payloadContent(p: NetworkPayload): Pair<Message, ByteArray> {
        val m = appJson.decodeFromString(Message.serializer(), p.data)
        return m to CompressionHelper.decompress(CryptoManager().decryptData(m.content, peerKeys.second))
    }

    @Test
    fun typedTextIsSentToPeerAndShown() {
        // Types into the message field and presses send, then checks what the peer received.
        rule.onNode(hasSetTextAction()).performTextInput("Ahoj")
        rule.onNodeWithContentDescription("Odeslat").performClick()
        val p = nextMessagePayload()
        val (m, plain) = payloadContent(p)
        assertEquals("MESSAGE", p.type)
        assertEquals("TEXT", m.type)
        assertEquals("Ahoj", String(plain))
        rule.waitUntil(5_000) { runCatching { rule.onNodeWithText("Ahoj").assertExists() }.isSuccess }
    }

    /**
     * Opens the attach menu and its grid picker. It then hands the recorded started activity a
     * RESULT_OK result carrying the uri, as a picker would.
     */
    private fun pickPhoto(uri: Uri) {
        rule.onNodeWithContentDescription("Připojit").performClick()
        rule.onNodeWithText("Vybrat fotky / videa (Mřížka)").performClick()
        rule.waitForIdle()
        scenario.onActivity { act ->
            val started = shadowOf(act).nextStartedActivityForResult
            shadowOf(act).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    @Test
    fun pickedImageIsSentAsImageAndShownAsThumbnail() {
        val png = File(ctx.cacheDir, "fotka.png")
        // Writes the decoded Base64 bytes to fotka.png in the cache directory.
        png.writeBytes(android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0))
        pickPhoto(Uri.fromFile(png))
        val (m, bytes) = payloadContent(nextMessagePayload())
        assertEquals("IMAGE", m.type)
        assertEquals("fotka.png", m.fileName)
        // The sent bytes must equal the file byte for byte, so the image travels unchanged.
        assertTrue(bytes.contentEquals(png.readBytes()))
        // The thumbnail is found by its content description, which is the file name.
        rule.waitUntil(5_000) { runCatching { rule.onNodeWithContentDescription("fotka.png").assertExists() }.isSuccess }
    }

    @Test
    fun unreadablePickedFileShowsSendFileToast() {
        // The file is never created, so reading it fails and the send must stop with a toast.
        pickPhoto(Uri.fromFile(File(ctx.cacheDir, "chybi.png")))
        // The toast is posted to the main looper, which waitUntil alone does not drain.
        val deadline = System.currentTimeMillis() + 5_000
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < deadline) { Thread.sleep(50); rule.waitForIdle() }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Nelze odeslat soubor"))
        // Only payloads received so far are checked; none of them may be a message.
        assertTrue(received.none { it.type == "MESSAGE" })
    }

    @Test
    fun confirmedLinkOpensBrowserWithExternalActionFlag() {
        // The clickable node inside the message text is the link. Clicking it first asks for
        // confirmation before the browser opens.
        rule.onNode(hasClickAction() and hasAnyAncestor(hasText("Čau", substring = true)), useUnmergedTree = true)
            .performSemanticsAction(SemanticsActions.OnClick) // Robolectric lays the link out with zero size
        rule.onNodeWithText("Otevřít externí odkaz?").assertExists()
        rule.onNodeWithText("Otevřít v prohlížeči").performClick()
        scenario.onActivity { act ->
            val opened = shadowOf(act).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("https://example.org", opened.dataString)
            // The ACTION_VIEW intent carries the URL, and the view model reports an external
            // action in progress, the state that keeps the lock off for the return trip.
            assertTrue(act.chatViewModel.isExternalActionInProgress())
        }
    }

    @Test
    fun incomingMessageAppearsWhileTheChatIsOpen() {
        // The app's own public key is read back so the message can be sealed for it as a real peer
        // would seal it.
        val me = runBlocking(Dispatchers.IO) { AppDatabase.getDatabase(ctx).userIdentityDao().getActiveIdentity()!! }
        val sealed = CryptoManager().encryptData(CompressionHelper.compress("Nazdar Jano".toByteArray()), me.publicKeyBase64)
        val msg = Message("in2", "petr_peer", "jana_local", sealed, System.currentTimeMillis(), true)
        val appPort = ctx.getSharedPreferences("komunikace_p2p", 0).getInt("preferred_port", 0)
        // A separate P2PConnectionManager delivers the payload to the app's port, naming the
        // peer's server port as the sender's port.
        runBlocking { P2PConnectionManager().sendPayload("127.0.0.1", appPort, NetworkPayload("MESSAGE", "petr_peer", peerServer.localPort, appJson.encodeToString(Message.serializer(), msg))) }
        rule.waitUntil(5_000) { runCatching { rule.onNodeWithText("Nazdar Jano").assertExists() }.isSuccess }
    }

    @Test
    fun scheduledMessageStaysPendingUntilDueThenIsSent() {
        rule.onNode(hasSetTextAction()).performTextInput("Později")
        rule.onNodeWithText("⏰").performClick()
        rule.onNodeWithText("Odeslat za 5 min").performClick()
        val dao = AppDatabase.getDatabase(ctx).messageDao()
        // The five-minute option stores the message as a pending row rather than sending it.
        rule.waitUntil(5_000) { runBlocking(Dispatchers.IO) { dao.getPendingMessagesForPeer("petr_peer", 0) }.isNotEmpty() }
        val row = runBlocking(Dispatchers.IO) { dao.getPendingMessagesForPeer("petr_peer", 0) }.single()
        assertEquals("PENDING", row.status)
        // scheduledAt must lie more than four minutes ahead.
        assertTrue(row.scheduledAt!! > System.currentTimeMillis() + 4 * 60_000)
        lateinit var vm: com.p2p.komunikacep2p.ui.chat.ChatViewModel
        scenario.onActivity { vm = it.chatViewModel }
        runBlocking(Dispatchers.IO) { vm.sendPendingMessages("petr_peer", "127.0.0.1", peerServer.localPort) }
        // Gives a wrongly sent message time to reach the peer before its absence is checked.
        Thread.sleep(500)
        assertTrue(received.none { it.type == "MESSAGE" })
        runBlocking(Dispatchers.IO) {
            // Moving scheduledAt 1 ms into the past makes the row due, so the next call sends it.
            dao.updateMessage(row.copy(scheduledAt = System.currentTimeMillis() - 1))
            vm.sendPendingMessages("petr_peer", "127.0.0.1", peerServer.localPort)
        }
        assertEquals("Později", String(payloadContent(nextMessagePayload()).second))
        // After sending, the row's status turns to SENT.
        assertEquals("SENT", runBlocking(Dispatchers.IO) { dao.getMessageById(row.id) }!!.status)
    }

    @Test
    fun searchShowsOnlyTheMatchingMessageAndClosingShowsAll() {
        // A second message with a later timestamp gives the search one match and one non-match.
        runBlocking(Dispatchers.IO) { AppDatabase.getDatabase(ctx).messageDao().insertMessage(Message("in3", "petr_peer", "jana_local", "Zítra v kině", 2L, false, status = "READ")) }
        rule.waitUntil(5_000) { runCatching { rule.onNodeWithText("Zítra v kině").assertExists() }.isSuccess }
        rule.onNodeWithContentDescription("Hledat").performClick()
        rule.onNode(hasSetTextAction() and hasText("Hledat ve zprávách")).performTextInput("kině")
        // While the query is active, the non-matching message disappears; closing the search
        // brings it back.
        rule.waitUntil(5_000) { runCatching { rule.onNodeWithText("Čau", substring = true).assertDoesNotExist() }.isSuccess }
        rule.onNodeWithText("Zítra v kině").assertExists()
        rule.onNodeWithContentDescription("Zavřít hledání").performClick()
        rule.waitUntil(5_000) { runCatching { rule.onNodeWithText("Čau", substring = true).assertExists() }.isSuccess }
    }

    @Test
    fun chosenReactionIsStoredAndSentToPeer() {
        // Long-pressing the message opens the reaction choices.
        rule.onNode(hasText("Čau", substring = true) and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick))
            .performSemanticsAction(SemanticsActions.OnLongClick)
        rule.onNodeWithText("👍").performClick()
        // Polls repeatedly and skips other payloads such as the key exchange; 5 s of silence fails
        // through !!.
        val p = generateSequence { received.poll(5, TimeUnit.SECONDS)!! }.first { it.type == "REACTION" }
        assertEquals(MessageReactionData("in1", "👍"), appJson.decodeFromString(MessageReactionData.serializer(), p.data))
        // The reaction is stored on the reacted message as well as sent.
        assertEquals("👍", runBlocking(Dispatchers.IO) { AppDatabase.getDatabase(ctx).messageDao().getMessageById("in1") }!!.reaction)
    }
}
