package com.p2p.komunikacep2p

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshInstallEndsOnRegistration() {
        rule.waitUntil(5_000) { rule.activity.chatViewModel.isRegistrationChecked.value }
        rule.onNodeWithText("Prvotní Registrace P2P").assertExists()
    }
}
