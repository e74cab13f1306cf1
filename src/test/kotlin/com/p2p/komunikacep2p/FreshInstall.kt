package com.p2p.komunikacep2p

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import com.p2p.komunikacep2p.data.AppDatabase

/**
 * Robolectric keeps process-wide singletons between tests: the database, and the view-model factory
 * that holds the first test's Application (and through it that test's prefs). This makes the next
 * start a fresh install.
 */
fun freshInstall(ctx: Context) {
    Thread { AppDatabase.getDatabase(ctx).clearAllTables() }.apply { start(); join() }
    ctx.getSharedPreferences("komunikace_p2p", 0).edit().clear().commit()
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}
