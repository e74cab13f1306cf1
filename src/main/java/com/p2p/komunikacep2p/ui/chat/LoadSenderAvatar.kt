/*
 * Decodes an avatar image and publishes it through a Compose MutableState, so composables reading
 * that state redraw once the Bitmap arrives; any exception is only printed.
 */
package com.p2p.komunikacep2p.ui.chat

// Loads the sender's avatar from a content:// URI or from a file and writes it into the state
internal suspend fun loadSenderAvatar(avatarPath: String, context: android.content.Context, avatarBitmap: androidx.compose.runtime.MutableState<android.graphics.Bitmap?>) {
    try {
        if (avatarPath.startsWith("content://")) {
            val uri = android.net.Uri.parse(avatarPath)
            val inputStream = context.contentResolver.openInputStream(uri)
            if (inputStream != null) {
                val bitmap = android.graphics.BitmapFactory.decodeStream(inputStream)
                inputStream.close()
                // A stream that fails to decode yields a null Bitmap, which still replaces the
                // current value.
                avatarBitmap.value = bitmap
            }
        } else {
            val file = java.io.File(avatarPath)
            // Missing or empty files skip decoding and keep the previous value.
            if (file.exists() && file.length() > 0) {
                val bitmap = android.graphics.BitmapFactory.decodeFile(file.absolutePath)
                avatarBitmap.value = bitmap
            }
        }
    } catch (e: Exception) { e.printStackTrace() }
}
