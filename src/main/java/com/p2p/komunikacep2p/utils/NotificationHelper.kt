/*
 * Chat notifications. Each chat (peer, group, or the title when neither is given) has one
 * notification, keyed by the id's hash, so a newer message replaces the older one and opening the
 * chat can dismiss it. Tapping opens MainActivity with target_peer_id or target_group_id. Nothing
 * is posted while enabled is false (the identity's global notification switch).
 */
package com.p2p.komunikacep2p.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.p2p.komunikacep2p.MainActivity

class NotificationHelper(context: Context) {

    private val appContext = context.applicationContext
    var enabled: Boolean = true

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Zprávy", NotificationManager.IMPORTANCE_HIGH)
            (appContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
                ?.createNotificationChannel(channel)
        }
    }

    fun showNotification(title: String, message: String, peerId: String? = null, groupId: String? = null) {
        if (!enabled) return
        val id = (peerId ?: groupId ?: title).hashCode()
        val intent = Intent(appContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (peerId != null) putExtra("target_peer_id", peerId)
            if (groupId != null) putExtra("target_group_id", groupId)
        }
        val pending = PendingIntent.getActivity(appContext, id, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        try {
            NotificationManagerCompat.from(appContext).notify(id, notification)
        } catch (e: SecurityException) {
            // POST_NOTIFICATIONS not granted (Android 13+).
            Log.w("NotificationHelper", "Notification not allowed: ${e.message}")
        }
    }

    fun dismissChatNotification(id: String) {
        NotificationManagerCompat.from(appContext).cancel(id.hashCode())
    }

    private companion object {
        const val CHANNEL_ID = "p2p_chat_messages"
    }
}
