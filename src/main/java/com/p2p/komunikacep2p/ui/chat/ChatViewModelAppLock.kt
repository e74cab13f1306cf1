/*
 * The PIN app lock: checks an entered PIN, counts failures up to the maximum and then starts the
 * lockout (with the prank video when it is on), ends the lockout, and stores the lock settings.
 */
package com.p2p.komunikacep2p.ui.chat

import android.net.Uri
import android.widget.Toast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

internal fun <T> ChatViewModel.saveLockSetting(key: String, value: T, flow: MutableStateFlow<T>) {
    val editor = prefs.edit()
    when (value) {
        is Int -> editor.putInt(key, value)
        is Long -> editor.putLong(key, value)
        is Boolean -> editor.putBoolean(key, value)
        else -> editor.putString(key, value?.toString())
    }
    editor.apply()
    flow.value = value
}

internal fun ChatViewModel.checkAppPin(pin: String): Boolean {
    if (System.currentTimeMillis() < lockoutUntilTime.value) return false
    if (pin.isNotEmpty() && pin == prefs.getString("app_pin", "")) {
        saveLockSetting("failed_pin_attempts", 0, failedPinAttempts)
        showPrankVideo.value = false
        unlockApp()
        return true
    }
    val failed = failedPinAttempts.value + 1
    saveLockSetting("failed_pin_attempts", failed, failedPinAttempts)
    if (failed >= maxFailedAttempts.value) {
        saveLockSetting("lockout_until", System.currentTimeMillis() + lockoutDurationMinutes.value * 60_000L, lockoutUntilTime)
        showPrankVideo.value = showFullscreenPrank.value
    }
    return false
}

internal fun ChatViewModel.resetLockout() {
    saveLockSetting("lockout_until", 0L, lockoutUntilTime)
    saveLockSetting("failed_pin_attempts", 0, failedPinAttempts)
}

/** Copies the picked video into app storage, because a gallery grant does not outlive the app. */
internal suspend fun ChatViewModel.saveCustomPrankVideo(uri: Uri) {
    try {
        val file = File(application.filesDir, "custom_prank_video")
        application.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        saveLockSetting("custom_prank_video", Uri.fromFile(file).toString(), customPrankVideoPath)
        withContext(Dispatchers.Main) { saveLockSetting("prank_video_type", "custom", prankVideoType) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { Toast.makeText(application, "Video nelze uložit: ${e.message}", Toast.LENGTH_SHORT).show() }
    }
}
