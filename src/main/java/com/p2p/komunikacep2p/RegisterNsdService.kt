/*
 * When an identity is active, registers this device's chat server port under the identity's id for
 * NSD, then starts discovering peers; any failure is only logged.
 */
package com.p2p.komunikacep2p

import androidx.compose.runtime.State
import com.p2p.komunikacep2p.data.UserIdentity

fun registerNsdService(activity: MainActivity, activeIdentity: State<UserIdentity?>) {
    if (activeIdentity.value != null) {
        try {
            activity.nsdHelper.registerService(activity.chatViewModel.myServerPort, activeIdentity.value!!.id)
            activity.nsdHelper.discoverServices()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
