/*
 * Routes the navigation graph by identity: with no identity it goes to registration after clearing
 * the back stack, otherwise to the main screen; navigation errors are only logged.
 */
package com.p2p.komunikacep2p

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.p2p.komunikacep2p.data.UserIdentity

fun navigateOnIdentity(navController: NavHostController, activeIdentity: State<UserIdentity?>) {
    if (activeIdentity.value == null) {
        try {
            navController.navigate("registration") { popUpTo(0) { inclusive = true } }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    } else {
        try {
            // Popping registration inclusively keeps back from returning to it.
            navController.navigate("main_screen") { popUpTo("registration") { inclusive = true } }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
