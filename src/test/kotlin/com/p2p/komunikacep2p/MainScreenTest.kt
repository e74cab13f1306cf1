/*
 * Robolectric UI tests for MainActivity's start screen, using an empty Compose rule that attaches
 * to whatever activity ActivityScenario launches. Before each test, seed() fills the database with
 * an active identity, three peers and one group created by that identity. One peer's stored
 * address is a ServerSocket on a free local port, so after a pull-to-refresh the test can read the
 * first line the app writes to it. The notification test posts a notification through
 * NotificationHelper, extracts the Intent wrapped by its content PendingIntent via Robolectric
 * shadows, and launches the activity with that Intent.
 */
package com.p2p.komunikacep2p

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.p2p.komunikacep2p.data.AppDatabase
import com.p2p.komunikacep2p.data.GroupProfile
import com.p2p.komunikacep2p.data.PeerProfile
import com.p2p.komunikacep2p.data.UserIdentity
import com.p2p.komunikacep2p.utils.NotificationHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Port 0 lets the OS pick a free port, and the socket is bound during construction, so
     * localPort is already valid when seed() stores it.
     */
    private val bobEndpoint = java.net.ServerSocket(0)

    @Before
    fun seed() { freshInstall(ctx); runBlocking(Dispatchers.IO) {
        val db = AppDatabase.getDatabase(ctx)
        db.userIdentityDao().insert(UserIdentity(id = "Me00001", displayName = "Me00001", privateKeyBase64 = "", publicKeyBase64 = "", isActive = true))
        // This peer has no IP, so Bob0001 below is the only peer with a reachable endpoint during
        // the refresh.
        db.peerProfileDao().insert(PeerProfile("Alice01", "Alice01", "", lastKnownIp = ""))
        db.peerProfileDao().insert(PeerProfile("Bob0001", "Bob0001", "", lastKnownIp = "127.0.0.1", lastKnownPort = bobEndpoint.localPort))
        // This peer is flagged as deleted, so the list must not show it.
        db.peerProfileDao().insert(PeerProfile("Gone001", "Gone001", "", isDeleted = true))
        // The creator id equals the active identity's id, Me00001.
        db.groupDao().insertGroup(GroupProfile("g1", "Skupina1", "", "Me00001", 1L))
    } }

    /**
     * Counts matching nodes instead of asserting on a single node, so it can serve as a waitUntil
     * condition without throwing when nothing, or more than one node, matches.
     */
    private fun shown(text: String) = rule.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun storedPeersAndGroupShowAndRefreshSendsKeyExchange() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // The lists load asynchronously, so the test waits for both a group and a peer before
            // asserting.
            rule.waitUntil(5_000) { shown("Skupina1") && shown("Bob0001") }
            rule.onNodeWithText("Alice01").assertExists()
            rule.onNodeWithText("Gone001").assertDoesNotExist()
            // The swipe on the list tagged main_list starts the refresh, and the wait below lasts
            // until no indeterminate progress indicator remains.
            rule.onNodeWithTag("main_list").performTouchInput { swipeDown() }
            rule.waitUntil(5_000) {
                rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
            }
            rule.onNodeWithText("Kontakty").assertExists()
            // accept() blocks until the app connects, and the timeout makes it throw after 5 s
            // instead of hanging; only the first line is checked for a KEY_EXCHANGE string value.
            bobEndpoint.soTimeout = 5_000
            org.junit.Assert.assertTrue(bobEndpoint.accept().getInputStream().bufferedReader().readLine().contains("\"KEY_EXCHANGE\""))
            // The creator's group card opens its menu.
            rule.onNode(hasContentDescription("Možnosti")).performClick()
            rule.onNodeWithText("Otevřít").assertExists()
        }
    }

    @Test
    fun tappingAPeerOpensItsCard() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(5_000) { shown("Alice01") }
            rule.onNodeWithText("Alice01").performClick()
            // The card counts as open once the main screen's Kontakty text has disappeared.
            rule.waitUntil(5_000) { !shown("Kontakty") }
        }
    }

    @Test
    fun notificationTapOpensTheChatAndRemovesTheNotification() {
        NotificationHelper(ctx).showNotification("Bob0001", "Ahoj", "Bob0001")
        val notes = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        // single() also asserts that exactly one notification exists; savedIntent is the Intent
        // inside the PendingIntent, so launching it reproduces a tap.
        val tapped = shadowOf(notes.allNotifications.single().contentIntent).savedIntent
        ActivityScenario.launch<MainActivity>(tapped).use {
            // The chat screen is recognised by a node whose content description is Hovor.
            rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("Hovor")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Bob0001").assertExists()
            // The notification must already be cancelled by the time the chat is shown.
            org.junit.Assert.assertTrue(notes.allNotifications.isEmpty())
        }
    }
}
