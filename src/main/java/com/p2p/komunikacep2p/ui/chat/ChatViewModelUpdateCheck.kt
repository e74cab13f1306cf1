/*
 * The update check: reads the version file {"version": "1.1", "changelog": "..."} at the address in
 * the "update_check_url" setting and compares it with the app's own versionName. A newer version
 * opens the startup dialog; a check started by hand also reports "up to date" and failures.
 */
package com.p2p.komunikacep2p.ui.chat

import com.p2p.komunikacep2p.utils.appJson
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

@Serializable
internal data class UpdateVersionFile(val version: String, val changelog: String = "")

internal suspend fun ChatViewModel.runUpdateCheck(manual: Boolean) {
    val url = prefs.getString("update_check_url", "").orEmpty()
    if (url.isBlank() && !manual) return
    try {
        if (url.isBlank()) throw IllegalStateException("adresa kontroly aktualizací není nastavena")
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        val body = try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("HTTP ${conn.responseCode}")
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
        val remote = appJson.decodeFromString(UpdateVersionFile.serializer(), body)
        val currentVer = application.packageManager.getPackageInfo(application.packageName, 0).versionName ?: "0"
        withContext(Dispatchers.Main) {
            if (compareVersions(remote.version, currentVer) > 0) {
                availableUpdateVersion.value = remote.version
                updateChangelogText.value = remote.changelog
                showStartupUpdateDialog.value = true
            } else if (manual) {
                ChatViewModelUpToDateToast(this@runUpdateCheck, currentVer).run()
            }
        }
    } catch (e: Exception) {
        if (manual) withContext(Dispatchers.Main) { ChatViewModelUpdateCheckErrorToast(this@runUpdateCheck, e).run() }
    }
}

/** Compares dotted versions part by part as numbers, so "1.10" is newer than "1.9". */
internal fun compareVersions(a: String, b: String): Int {
    val pa = a.trim().split('.').map { it.toIntOrNull() ?: 0 }
    val pb = b.trim().split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(pa.size, pb.size)) {
        val c = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
        if (c != 0) return c
    }
    return 0
}
