/*
 * Drives MainActivity's first-run registration screen under Robolectric and checks what ends up in
 * the database and preferences. Each test starts from freshInstall and launches the activity
 * through ActivityScenario. The empty compose rule then reaches whatever that activity composes.
 * avatarAndConsents supplies a photo and ticks the consents before any nickname is typed. One test
 * registers and checks the stored identity and avatar file. The other feeds three nicknames that
 * must each be refused with a given toast while the one pre-stored identity stays the only one.
 */
package com.p2p.komunikacep2p

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.p2p.komunikacep2p.data.AppDatabase
import com.p2p.komunikacep2p.data.PeerProfile
import com.p2p.komunikacep2p.data.UserIdentity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    /**
     * An empty compose rule hosts no activity of its own; it works on the one ActivityScenario
     * launches in each test.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use calls AppDatabase.getDatabase again instead of keeping an instance.
     */
    private val db get() = AppDatabase.getDatabase(ctx)

    /**
     * Runs before every test, so neither test sees the other's identities, prefs or view-model
     * factory.
     */
    @Before
    fun clear() = freshInstall(ctx)

    /**
     * Runs the DAO query on Dispatchers.IO and blocks the test thread until the list comes back.
     */
    private fun identities() = runBlocking(Dispatchers.IO) { db.userIdentityDao().getAllIdentitiesList() }
    /**
     * Reports whether any node shows the text without asserting, so it can serve as a waitUntil
     * condition.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * onNode fails on more than one match, so this relies on the register button being the only
     * node with the Button role.
     */
    private val registerButton get() = rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))
    /**
     * Replaces rather than appends the text of the first editable node, so each call swaps in a
     * whole new nickname.
     */
    private fun type(name: String) = rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(name)

    /** Picks an avatar through the activity result and ticks the three consents. */
    private fun avatarAndConsents(activity: Activity) {
        rule.waitUntil(5_000) { shown("Vybrat fotku") }
        rule.onNodeWithText("Vybrat fotku").performClick()
        val png = File(ctx.cacheDir, "pick.png")
        // A real 16×16 PNG is written so the app's avatar code has an image it can decode.
        png.outputStream().use { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val shadow = shadowOf(activity)
        // Answers the picker launched by the click above with RESULT_OK and a file Uri to the PNG;
        // ImageUtils then turns it into a JPEG in filesDir.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        rule.waitUntil(5_000) { shown("Fotka vybrána (klikněte pro změnu)") }
        // Nodes are looked up again for each index rather than held across clicks, and each one is
        // scrolled into view before it is clicked.
        rule.onAllNodes(isToggleable()).fetchSemanticsNodes().indices.forEach {
            rule.onAllNodes(isToggleable())[it].performScrollTo().performClick()
        }
    }

    @Test
    fun newUserRegistersWithPickedAvatarAndLandsOnMainScreen() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { avatarAndConsents(it) }
            type("Bob")
            // With "Bob" typed the button must stay disabled; typing "Alice01" below enables it.
            registerButton.performScrollTo().assertIsNotEnabled()
            type("Alice01")
            registerButton.assertIsEnabled().performClick()
            rule.waitUntil(10_000) { shown("Kontakty") }
            // single() fails if registration stored no identity or more than one.
            val stored = identities().single()
            assertEquals("Alice01", stored.id)
            assertTrue(stored.isActive && stored.publicKeyBase64.isNotBlank() && stored.privateKeyBase64.isNotBlank())
            // The avatar must be the JPEG that ImageUtils writes into the app's files directory.
            assertTrue(File(stored.avatarPath!!).let { it.exists() && it.name.endsWith(".jpg") && it.parentFile!!.name == "files" })
            scenario.onActivity { assertEquals("Alice01", it.chatViewModel.prefs.getString("active_user_id", null)) }
        }
    }

    @Test
    fun refusedNicknamesLeaveStoredIdentitiesUnchanged() {
        runBlocking(Dispatchers.IO) {
            db.userIdentityDao().insert(UserIdentity(id = "Carol01", displayName = "Carol01", privateKeyBase64 = "", publicKeyBase64 = ""))
            db.peerProfileDao().insert(PeerProfile("Peer001", "Peer001", ""))
        }
        // Dave001's cooldown is stamped 86,400,000 ms (one day) before now, and the refusal
        // expected below reports 28 days left.
        ctx.getSharedPreferences("komunikace_p2p", 0).edit().putLong("cooldown_Dave001", System.currentTimeMillis() - 86_400_000L).commit()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { avatarAndConsents(it) }
            mapOf(
                "Carol01" to "Tato přezdívka již existuje lokálně. Zvolte jinou jedinečnou přezdívku.",
                "Peer001" to "Tato přezdívka je již obsazena jiným uživatelem v síti!",
                "Dave001" to "Tato přezdívka byla nedávno smazána a lze ji znovu vytvořit až za 28 dnů."
            ).forEach { (name, notice) ->
                type(name)
                registerButton.performScrollTo().performClick()
                val deadline = System.currentTimeMillis() + 5_000
                // Polls for up to 5 s, sleeping 50 ms and letting Compose go idle each round,
                // until the latest toast matches; on timeout the assert below shows the text
                // actually seen.
                while (ShadowToast.getTextOfLatestToast() != notice && System.currentTimeMillis() < deadline) { Thread.sleep(50); rule.waitForIdle() }
                assertEquals(notice, ShadowToast.getTextOfLatestToast())
                // After every refused name, Carol01 is still the only identity and the
                // registration screen is still shown.
                assertEquals(listOf("Carol01"), identities().map { it.id })
                rule.onNodeWithText("Prvotní Registrace P2P").assertExists()
            }
        }
    }
}
