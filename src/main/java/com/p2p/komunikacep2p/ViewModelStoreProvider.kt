/*
 * Wraps the activity's ViewModel store in a lambda that reads it on each call.
 */
package com.p2p.komunikacep2p

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

fun ComponentActivity.ViewModelStoreProvider(): () -> ViewModelStore = {
    viewModelStore
}
