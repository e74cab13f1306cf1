/*
 * Runs two ChatViewModels against each other over local sockets and checks the call flow:
 * answering by swipe, rejecting, hanging up before an answer, and an unanswered call turning into
 * voicemail. Alice lives inside MainActivity so its call overlay can be driven through Compose;
 * bob is a bare instance. setUp brings both online on free ports and stores each as a peer profile
 * at 127.0.0.1. Both view models share the one process database, and logs() reads the entries tied
 * to peer "bob", where the tests expect one entry from each side. tearDown stops both servers,
 * cancels bob's scope and closes the activity.
 */
package com.p2p.komunikacep2p

import android.app.Application
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.p2p.komunikacep2p.data.AppDatabase
import com.p2p.komunikacep2p.data.Message
import com.p2p.komunikacep2p.data.PeerProfile
import com.p2p.komunikacep2p.data.UserIdentity
import com.p2p.komunikacep2p.network.CallState
import com.p2p.komunikacep2p.ui.chat.ChatViewModel
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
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

/** The app (alice, overlay in MainActivity) and a second ChatViewModel (bob), each on its own port. */
@RunWith(RobolectricTestRunner::class)
class CallTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    private val db get() = AppDatabase.getDatabase(ctx)
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var alice: ChatViewModel
    private lateinit var bob: ChatViewModel

    /**
     * Current value of the call manager's state flow, read without waiting.
     */
    private fun ChatViewModel.state() = callManager.callState.value

    /**
     * Binding port 0 reserves a free port, which is then released and written as preferred_port.
     * checkIdentity brings the view model's server up, and the wait ends once it listens on
     * exactly that port. The port is returned for the peer profile.
     */
    private fun online(vm: ChatViewModel, id: String): Int {
        val port = ServerSocket(0).use { it.localPort }
        vm.prefs.edit().putInt("preferred_port", port).commit()
        vm.checkIdentity(UserIdentity(id, id, privateKeyBase64 = "", publicKeyBase64 = ""))
        waitFor { vm.myServerPort == port }
        return port
    }

    /**
     * Polls for up to 5 s, idling the paused main looper and sleeping 20 ms between checks; check
     * throws IllegalStateException("timed out") past the deadline.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Takes only the first emission of the flow, as a one-off snapshot, read on the IO dispatcher.
     */
    private fun messages(): List<Message> = runBlocking(Dispatchers.IO) { db.messageDao().getMessagesWithPeerFlow("bob").first() }

    /**
     * Call logs only; the voicemail entry has its own type and is looked for separately.
     */
    private fun logs() = messages().filter { it.type == "CALL_LOG" }

    @Before
    fun setUp() {
        freshInstall(ctx)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { alice = it.chatViewModel }
        // Built straight from the Application, with no activity to own it, which is why tearDown
        // cancels its scope by hand.
        bob = ChatViewModel(ctx)
        waitFor { alice.isRegistrationChecked.value && bob.isRegistrationChecked.value }
        val alicePort = online(alice, "alice")
        val bobPort = online(bob, "bob")
        // Profiles are stored only after both servers are up, because each profile needs the port
        // returned by online.
        runBlocking(Dispatchers.IO) {
            db.peerProfileDao().insert(PeerProfile("alice", "Alice", "", lastKnownIp = "127.0.0.1", lastKnownPort = alicePort))
            db.peerProfileDao().insert(PeerProfile("bob", "Bob", "", lastKnownIp = "127.0.0.1", lastKnownPort = bobPort))
        }
    }

    @After
    fun tearDown() {
        alice.p2pConnectionManager.stopServer()
        bob.p2pConnectionManager.stopServer()
        bob.viewModelScope.cancel()
        scenario.close()
    }

    @Test
    fun incomingCallIsAnsweredBySwipeThenEndedAndLoggedOnBothSides() {
        bob.startVoipCall("alice", false)
        // Incoming carries the caller's id and the flag passed to startVoipCall.
        waitFor { alice.state() == CallState.Incoming("bob", false) }
        rule.onNodeWithText("Příchozí hovor").assertExists()
        rule.waitUntil(5000) { rule.onAllNodesWithText("Bob").fetchSemanticsNodes().isNotEmpty() } // the name is read from the database
        // The caller stays Outgoing until the callee accepts.
        assertTrue(bob.state() is CallState.Outgoing) // no answer before accepting
        // Drags the knob 250 px to the right over 300 ms, which must count as accepting.
        rule.onNodeWithTag("callSwipeKnob").performTouchInput { swipe(center, center + Offset(250f, 0f), 300) }
        waitFor { alice.state() is CallState.InCall && bob.state() is CallState.InCall }

        bob.endVoipCall("", 9000)
        // Ending from one side returns the other to Idle and leaves two call logs.
        waitFor { alice.state() == CallState.Idle && logs().size == 2 }
        rule.onNodeWithTag("callSwipeKnob").assertDoesNotExist()
        // Both logs begin with the same label and duration prefix for this short call.
        assertTrue(logs().all { it.content.startsWith("Hovor · 0:0") })
        // One log is the caller's own and one is the callee's.
        assertEquals(setOf(true, false), logs().map { it.isFromMe }.toSet())
    }

    @Test
    fun outgoingCallRejectedByPeerReturnsBothToIdle() {
        alice.startVoipCall("bob", true)
        waitFor { bob.state() == CallState.Incoming("alice", true) }
        // Alice's overlay shows the dialling text while bob's side rings.
        rule.onNodeWithText("Vytáčení…").assertExists()

        // A rejection returns both sides to Idle, and both logs carry the same rejected-call text.
        bob.rejectVoipCall("", 9000)
        waitFor { alice.state() == CallState.Idle && logs().size == 2 }
        assertEquals(listOf("Odmítnutý hovor", "Odmítnutý hovor"), logs().map { it.content })
    }

    @Test
    fun hangingUpBeforeAnswerLeavesMissedCallAtPeer() {
        alice.startVoipCall("bob", false)
        waitFor { bob.state() is CallState.Incoming }
        // Alice hangs up through her overlay's end button before bob answers.
        rule.onNodeWithContentDescription("Ukončit hovor").performClick()

        waitFor { bob.state() == CallState.Idle && logs().size == 2 }
        // The caller's log and the callee's log get different texts, told apart by isFromMe.
        assertEquals(setOf("Nepřijatý hovor" to true, "Zmeškaný hovor" to false), logs().map { it.content to it.isFromMe }.toSet())
    }

    @Test
    fun unansweredCallTurnsIntoVoicemailSentAsVoicemailLog() {
        // Gives bob's stored profile a non-blank public key, which setUp left blank, before the
        // call starts.
        runBlocking(Dispatchers.IO) { db.peerProfileDao().run { insert(getPeer("bob")!!.copy(publicKeyBase64 = "k")) } }
        alice.startVoipCall("bob", false)
        waitFor { bob.state() is CallState.Incoming }
        // Advances the main looper's clock by 31 s so delayed work due within that span runs. The
        // test then expects alice recording a voicemail and bob back to Idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        waitFor { alice.state() == CallState.VoicemailRecording("bob") && bob.state() == CallState.Idle }
        rule.onNodeWithText("Odeslat vzkaz a ukončit").performClick()

        // Sending the voicemail ends the call and stores a VOICEMAIL_LOG message, alongside the
        // same missed-call log pair as hanging up unanswered.
        waitFor { alice.state() == CallState.Idle && messages().any { it.type == "VOICEMAIL_LOG" } }
        assertEquals(setOf("Nepřijatý hovor" to true, "Zmeškaný hovor" to false), logs().map { it.content to it.isFromMe }.toSet())
    }
}
