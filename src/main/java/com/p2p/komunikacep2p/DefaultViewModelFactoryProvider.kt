/*
 * Wraps the activity's default ViewModel factory in a lambda that reads it on each call.
 */
package com.p2p.komunikacep2p

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

fun ComponentActivity.DefaultViewModelFactoryProvider(): () -> ViewModelProvider.Factory = {
    defaultViewModelProviderFactory
}
