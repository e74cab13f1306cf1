/*
 * Robolectric UI tests for the profile, peer-card, avatar and account screens, each run inside
 * MainActivity. show() launches the activity, waits for the registration check, replaces the
 * activity content with the screen under test, then inserts identities and switches identity
 * through the activity's own ChatViewModel. Peers that must receive notices point at a loopback
 * ServerSocket whose accept thread queues the first line of each connection. Tests can therefore
 * assert on payload type and sender. Document and image pickers are answered by feeding a result
 * to the activity shadow, and ZIP backup streams go through content-resolver suppliers backed by
 * one cache file.
 */
package com.p2p.komunikacep2p

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.p2p.komunikacep2p.data.AppDatabase
import com.p2p.komunikacep2p.data.PeerProfile
import com.p2p.komunikacep2p.data.UserIdentity
import com.p2p.komunikacep2p.ui.chat.ChatViewModel
import com.p2p.komunikacep2p.ui.profile.AvatarPickerScreen
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// MainScreenContainer (the start screen with an identity) has its own test class, so each test
// starts MainActivity on registration and then puts the screen under test into the activity.
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val db = AppDatabase.getDatabase(ctx)
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: ChatViewModel

    private fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }
    /**
     * The backup password hash is set to heslo1, the same string the backup test later types as
     * the old password.
     */
    private fun identity(id: String, active: Boolean = true, bio: String = "") =
        UserIdentity(id, id, privateKeyBase64 = "priv", publicKeyBase64 = "pub", isActive = active, bio = bio, backupPasswordHash = "heslo1")

    @Before
    fun setUp() {
        freshInstall(ctx)
    }

    @After
    fun tearDown() { if (::scenario.isInitialized) scenario.close() }

    /**
     * Waits for the registration check before setContent, so the activity's own content is in
     * place before being replaced. Identities are inserted afterwards, me last, and switchIdentity
     * makes me active.
     */
    private fun show(me: UserIdentity, vararg others: UserIdentity, content: @Composable (ChatViewModel) -> Unit) {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The test shares the activity's ChatViewModel, so state read here is the same state the
        // UI shows.
        scenario.onActivity { vm = it.chatViewModel }
        until { vm.isRegistrationChecked.value }
        scenario.onActivity { it.setContent { content(vm) } }
        io { (others.toList() + me).forEach { db.userIdentityDao().insert(it) }; vm.switchIdentity(me.id) }
        rule.waitForIdle()
    }

    /** A loopback endpoint standing for the peer; it collects the payload lines it receives. */
    private fun listeningPeer(lines: LinkedBlockingQueue<String>): PeerProfile {
        // Bound to loopback only, with a backlog of 5.
        val server = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        // A daemon thread that loops forever; each connection yields one queued line and is then
        // closed.
        thread(isDaemon = true) { while (true) server.accept().use { lines.add(it.getInputStream().bufferedReader().readLine()) } }
        return PeerProfile("Bob01", "Bob01", "key", "ONLINE", lastKnownIp = "127.0.0.1", lastKnownPort = server.localPort)
    }

    /**
     * Idles the main looper before each check so posted work runs; the limit is 5 s.
     */
    private fun until(condition: () -> Boolean) = rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Waits for the text, scrolls to it unless scroll is false, as for buttons in dialogs, then
     * clicks.
     */
    private fun click(text: String, scroll: Boolean = true) {
        until { shown(text) }
        rule.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
    }
    private fun peer() = io { db.peerProfileDao().getPeer("Bob01")!! }
    private fun stored(id: String) = io { db.userIdentityDao().getIdentityById(id) }

    /**
     * waitForIdle lets the click start the picker; the next activity started for a result is then
     * answered with RESULT_OK and uri as its data.
     */
    private fun answerPicker(uri: Uri) {
        rule.waitForIdle()
        scenario.onActivity {
            val shadow = shadowOf(it)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    @Test
    fun peerCardBefriendsListsBlocksAndUnblocksWithNoticesToThePeer() {
        val lines = LinkedBlockingQueue<String>()
        io { db.peerProfileDao().insert(listeningPeer(lines)) }
        show(identity("Alice01")) { PeerCardScreen("Bob01", it, {}, {}, {}) }

        click("Přidat do přátel")
        until { peer().isFriend }
        click("Přidat do mého seznamu")
        until { peer().isInMyList }
        click("Zablokovat")
        // poll returns null after 5 s, so the !! fails the test when no notice arrives.
        val blocked = lines.poll(5, TimeUnit.SECONDS)!!
        assertTrue(blocked.contains("\"type\":\"BLOCKED_NOTIFICATION\"") && blocked.contains("\"senderId\":\"Alice01\""))
        assertTrue(peer().isBlocked)
        click("Odblokovat")
        assertTrue(lines.poll(5, TimeUnit.SECONDS)!!.contains("\"type\":\"UNBLOCKED_NOTIFICATION\""))
        until { !peer().isBlocked }
        // Only an administrator may change roles
        rule.onNodeWithText("Změnit roli").assertDoesNotExist()
    }

    @Test
    fun zipBackupRestoresTheIdentityAndAWrongPasswordAsksForTheOldOne() {
        // Deleted first so that a file left over from an earlier run cannot make the test pass.
        val zip = File(ctx.cacheDir, "zaloha.zip").apply { delete() }
        show(identity("Alice01", bio = "Původní")) { MyProfileScreen({}, {}, {}, it) }
        // The document the user picks: a content URI backed by a file
        val zipUri = Uri.parse("content://dokumenty/zaloha.zip")
        scenario.onActivity {
            // The export writes to the file and the restore reads from it, both through the same
            // content URI.
            shadowOf(it.contentResolver).registerOutputStreamSupplier(zipUri) { zip.outputStream() }
            shadowOf(it.contentResolver).registerInputStreamSupplier(zipUri) { zip.inputStream() }
        }

        click("Exportovat zaheslovanou zálohu ZIP")
        answerPicker(zipUri)
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Zaheslovaná záloha ZIP byla úspěšně uložena!", ShadowToast.getTextOfLatestToast())

        // The bio is changed after the export, so a successful restore shows up as a return to
        // Původní.
        rule.onNodeWithText("O mně").performTextReplacement("Nové")
        click("Uložit profil")
        until { stored("Alice01")?.bio == "Nové" }

        // The current password no longer matches the backup: nothing changes and the old one is asked for
        rule.onNodeWithText("Heslo pro zálohy").performTextReplacement("jine")
        click("Obnovit ze zálohy ZIP")
        answerPicker(zipUri)
        until { shown("Staré heslo zálohy") }
        // Still Nové, because the restore stopped at the old-password prompt.
        assertEquals("Nové", stored("Alice01")?.bio)

        rule.onNodeWithText("Staré heslo zálohy").performTextReplacement("heslo1")
        click("Obnovit", scroll = false)
        // The restore is awaited through the view model first, then checked in the database.
        until { vm.activeIdentity.value?.bio == "Původní" }
        assertEquals("Původní", stored("Alice01")?.bio)
        until { !shown("Staré heslo zálohy") }
    }

    @Test
    fun identityJsonImportReplacesAndSwitchesTheIdentity() {
        val json = File(ctx.cacheDir, "identita.json")
        // A full identity with a different id, serialised with the app's own Json instance.
        json.writeText(com.p2p.komunikacep2p.utils.appJson.encodeToString(UserIdentity.serializer(), identity("Bob0002", bio = "Dovezená")))
        show(identity("Alice01")) { MyProfileScreen({}, {}, {}, it) }

        click("Importovat identitu (JSON)")
        answerPicker(Uri.fromFile(json))
        until { vm.activeIdentity.value?.id == "Bob0002" }
        // Only the imported identity remains, so Alice01 was replaced rather than kept beside it.
        assertEquals(listOf("Bob0002"), io { db.userIdentityDao().getAllIdentitiesList().map { it.id } })
    }

    @Test
    fun avatarPickedFromTheGalleryIsStoredForTheIdentity() {
        val png = File(ctx.cacheDir, "pick.png")
        // A 40×30 PNG written to the cache; the stored avatar must be a non-empty .jpg file.
        png.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        show(identity("Alice01")) { AvatarPickerScreen(it) {} }

        click("Vybrat fotografii z galerie", scroll = false)
        answerPicker(Uri.fromFile(png))
        until { vm.activeIdentity.value?.avatarPath != null }
        val path = stored("Alice01")?.avatarPath!!
        assertTrue(File(path).length() > 0 && path.endsWith(".jpg"))
    }

    @Test
    fun deleteAccountTellsPeersReturnsToRegistrationAndTheNicknameCoolsDown() {
        val lines = LinkedBlockingQueue<String>()
        io { db.peerProfileDao().insert(listeningPeer(lines)) }
        // A second stored identity: RegisterNewUser drops cooldowns when no identity is left at all
        show(identity("Alice01"), identity("Other01", active = false)) { MyProfileScreen({}, {}, {}, it) }

        click("Smazat účet")
        // Confirms the deletion in the dialog.
        click("Smazat", scroll = false)
        assertTrue(lines.poll(5, TimeUnit.SECONDS)!!.contains("\"type\":\"DELETE_ACCOUNT\""))
        until { vm.activeIdentity.value == null }
        assertNull(stored("Alice01"))
        // Deleting the account stores a non-zero cooldown_Alice01 value in preferences.
        assertNotEquals(0L, vm.prefs.getLong("cooldown_Alice01", 0L))

        // The activity's own content again: with no identity it shows registration
        scenario.recreate()
        rule.onNodeWithText("Prvotní Registrace P2P").assertExists()
        var refused = false
        // Registering the deleted nickname again must call the refusal callback, show a toast
        // containing "nedávno smazána" and store nothing.
        vm.registerNewUser("Alice01", "Česká republika", "Běžný Uživatel", "", null) { refused = true }
        until { refused }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("nedávno smazána"))
        assertNull(stored("Alice01"))
    }
}
