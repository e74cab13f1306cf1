/*
 * Drives MainActivity under Robolectric to check the app lock: PIN and biometric unlock, the
 * lockout after repeated wrong PINs, and the lock staying off only for one return from an external
 * action. It also checks the startup and manual update checks. Each test starts from freshInstall
 * and writes its lock or update settings straight into the "komunikace_p2p" preferences before
 * launching. It then reads the ChatViewModel out of the activity and asserts on on-screen text and
 * the view model's state. A local HTTP server answers the update check.
 */
package com.p2p.komunikacep2p

import android.content.Context
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.p2p.komunikacep2p.data.AppDatabase
import com.p2p.komunikacep2p.ui.chat.ChatViewModel
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * The same preferences file the app reads, so values committed here before launch decide what
     * the activity shows at start.
     */
    private val ctx: Context by lazy { ApplicationProvider.getApplicationContext() }
    private val prefs by lazy { ctx.getSharedPreferences("komunikace_p2p", 0) }
    /**
     * Set only by launch; tearDown closes it only when a test got that far.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: ChatViewModel
    /**
     * Null unless serve ran; stop(0) shuts the server down without waiting for open exchanges.
     */
    private var server: HttpServer? = null

    @Before
    fun setUp() {
        freshInstall(ctx)
    }

    @After
    fun tearDown() {
        server?.stop(0)
        if (::scenario.isInitialized) scenario.close()
    }

    /**
     * Waits up to 5 s for the registration check and then for Compose to settle, so assertions
     * read the screen chosen after the check rather than the first frame.
     */
    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { vm = it.chatViewModel }
        rule.waitUntil(5_000) { vm.isRegistrationChecked.value }
        rule.waitForIdle()
    }

    /**
     * commit writes synchronously, so the PIN 123456, the attempt limit and the prank flag are in
     * place before the activity starts.
     */
    private fun lockWithPin(maxAttempts: Int = 5, prank: Boolean = false) {
        prefs.edit().putString("app_pin", "123456").putInt("max_failed_attempts", maxAttempts)
            .putBoolean("prank_enabled", prank).commit()
    }

    private fun enterPin(pin: String) {
        rule.onNodeWithText("6-místný PIN").performTextInput(pin)
        rule.onNodeWithText("Odemknout").performClick()
    }

    /**
     * Returns a boolean instead of asserting, and matches substrings across all nodes, so it works
     * inside assertFalse and waitFor.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun locked() = shown("Aplikace je uzamčena")

    /**
     * Port 0 lets the OS pick a free port, which is then written into update_check_url. Only
     * /version.json has a handler; any other path gets the server's default 404, which the
     * manual-check test uses to force a failure.
     */
    private fun serve(body: String) {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/version.json") { ex ->
                val bytes = body.toByteArray()
                // The exact body length is announced before the body is written.
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        prefs.edit().putString("update_check_url", "http://127.0.0.1:${server!!.address.port}/version.json").commit()
    }

    /**
     * Robolectric's main looper is paused, so each poll idles it to run posted work such as toasts
     * and coroutine resumptions; gives up after 10 s.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun waitForToast(prefix: String) = waitFor { ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true }

    @Test
    fun lockCoversRegistrationAndRightPinUnlocks() {
        lockWithPin()
        launch()
        assertTrue(locked())
        enterPin("000000")
        assertTrue(shown("Zadejte PIN pro odemknutí (neúspěchy: 1/5)"))
        enterPin("123456")
        assertFalse(locked())
        rule.onNodeWithText("Prvotní Registrace P2P").assertExists()
        assertEquals(0, prefs.getInt("failed_pin_attempts", -1))
    }

    @Test
    fun wrongPinsUpToMaximumStartLockoutAndCountdownEndReturnsPinField() {
        // With the limit at 3, three wrong PINs trigger the lockout. The lockout ends more than a
        // minute ahead, the prank flag is raised, the countdown text shows and the PIN field is
        // hidden.
        lockWithPin(maxAttempts = 3, prank = true)
        launch()
        repeat(3) { enterPin("111111") }
        assertTrue(vm.lockoutUntilTime.value > System.currentTimeMillis() + 60_000)
        assertTrue(vm.showPrankVideo.value)
        rule.onNodeWithText("Přihlášení bude možné za", substring = true).assertExists()
        rule.onNodeWithText("6-místný PIN").assertDoesNotExist()
        // Shortened so the countdown's end comes within the test.
        vm.lockoutUntilTime.value = System.currentTimeMillis() + 1_500
        // Once the shortened countdown passes, the field returns. Both the stored lockout time and
        // the failure counter are reset, and the prank is cleared before the right PIN unlocks.
        waitFor { shown("6-místný PIN") }
        assertEquals(0L, prefs.getLong("lockout_until", -1))
        assertEquals(0, vm.failedPinAttempts.value)
        assertFalse(vm.showPrankVideo.value)
        enterPin("123456")
        assertFalse(locked())
    }

    @Test
    fun pinEnabledInSettingsLocksTheNextStart() {
        launch()
        // My profile hosts the section; here it stands alone in the activity.
        scenario.onActivity { act -> act.setContent { AppLockSettingsSection(act.chatViewModel) } }
        // The first toggleable node is clicked, and the new-PIN field it reveals is filled next.
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onNodeWithText("Nový 6-místný PIN").performTextInput("654321")
        rule.onNodeWithText("Uložit PIN").performClick()
        assertTrue(vm.isAppUnlocked.value)
        // Closing and relaunching without freshInstall keeps the preferences, so the second launch
        // sees the saved PIN.
        scenario.close()
        launch()
        assertTrue(locked())
        enterPin("654321")
        assertFalse(locked())
    }

    @Test
    fun externalActionKeepsAppUnlockedOnlyWhileInFront() {
        lockWithPin()
        launch()
        enterPin("123456")
        // Marking an external action in progress lets one trip to the background and back pass
        // without locking; the second trip locks again.
        scenario.onActivity { it.openGalleryForAvatar {} }
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertFalse(locked())
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(locked())
        // With no camera app the flag is lowered again, so the next trip away locks.
        enterPin("123456")
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException for an intent no
        // activity resolves, so the camera intent fails to start.
        shadowOf(ctx as android.app.Application).checkActivities(true)
        scenario.onActivity { it.openCameraForVideo {} }
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(locked())
    }

    @Test
    fun biometricPromptSuccessUnlocks() {
        lockWithPin()
        // Enabling biometrics makes the launch attach the BiometricFragment, which is checked for
        // first.
        prefs.edit().putBoolean("biometric_enabled", true).commit()
        launch()
        scenario.onActivity { act ->
            assertNotNull(act.supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment"))
            // The sensor is a device: the prompt's own success callback is driven instead.
            val callback = BiometricViewModel::class.java.getDeclaredMethod("getClientCallback").apply { isAccessible = true }
                .invoke(ViewModelProvider(act)[BiometricViewModel::class.java]) as BiometricPrompt.AuthenticationCallback
            // AuthenticationResult has no public constructor here, so one is built by reflection
            // with a null crypto object and the biometric result type.
            callback.onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult::class.java
                .getDeclaredConstructor(BiometricPrompt.CryptoObject::class.java, Int::class.java).apply { isAccessible = true }
                .newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
        }
        // Success from the prompt's callback alone must clear the lock screen.
        assertFalse(locked())
    }

    @Test
    fun newerVersionAtStartShowsUpdateDialog() {
        // A reported version of 9.9 leads to a dialog naming that version, showing the changelog
        // and offering the download button.
        serve("""{"version":"9.9","changelog":"Nové funkce"}""")
        launch()
        waitFor { shown("🚀 K dispozici je nová verze v9.9!") }
        rule.onNodeWithText("Nové funkce").assertExists()
        rule.onNodeWithText("Stáhnout").assertExists()
    }

    @Test
    fun manualCheckReportsUpToDateAndFailure() {
        // The manual check (true) with version 1.0 shows the up-to-date toast and raises no
        // startup dialog.
        serve("""{"version":"1.0","changelog":"-"}""")
        launch()
        vm.checkForUpdates(true)
        waitForToast("Vaše aplikace v1.0 je aktuální!")
        assertFalse(vm.showStartupUpdateDialog.value)
        // Pointing the URL at a path the server lacks yields a 404, which must surface as the
        // failure toast.
        prefs.edit().putString("update_check_url", "http://127.0.0.1:${server!!.address.port}/missing.json").commit()
        vm.checkForUpdates(true)
        waitForToast("Nelze ověřit aktualizace")
    }
}
