/*
 * Avatar storage. compressAndSaveAvatar decodes the picked image through the content resolver,
 * scales it so its longer side is at most 512 px, and writes it as a JPEG into the app's files
 * directory. It returns the file's absolute path, or null if the image cannot be read or saved.
 */
package com.p2p.komunikacep2p.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import java.io.File

object ImageUtils {

    private const val MAX_SIDE = 512

    fun compressAndSaveAvatar(context: Context, uri: Uri): String? {
        return try {
            val original = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                ?: return null
            val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(original.width, original.height))
            val bitmap = if (scale < 1f) {
                Bitmap.createScaledBitmap(original, (original.width * scale).toInt().coerceAtLeast(1),
                    (original.height * scale).toInt().coerceAtLeast(1), true)
            } else original
            val file = File(context.filesDir, "avatar_${System.currentTimeMillis()}.jpg")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            file.absolutePath
        } catch (e: Exception) {
            Log.e("ImageUtils", "Avatar save failed: ${e.message}")
            null
        }
    }
}
