package com.p2p.komunikacep2p

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.p2p.komunikacep2p.data.AppDatabase
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    // The database is a process singleton, so a fresh install is made before the activity starts.
    @get:Rule(order = 0)
    val freshInstall = object : ExternalResource() {
        override fun before() {
            freshInstall(ApplicationProvider.getApplicationContext<Context>())
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshInstallEndsOnRegistration() {
        rule.waitUntil(5_000) { rule.activity.chatViewModel.isRegistrationChecked.value }
        rule.onNodeWithText("Prvotní Registrace P2P").assertExists()
        // Registration is the only entry, so back leaves the app.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(rule.activity.isFinishing)
    }
}
