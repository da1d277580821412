/*
 * Base text notification: subclasses fill message, clickIntent and actions from init or
 * parseExtras, then show() builds and posts one notification on a shared high-importance channel.
 * show() returns false and posts nothing when message is null or empty, and true after posting.
 * Reposting with the same notificationID replaces the previous notification.
 */
package com.syvarex.android.polyfazer.fcm.messages

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat

import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.fcm.GcmNotification
import com.syvarex.android.polyfazer.utils.TextUtils

open class SimpleTextNotification(context: Context, notificationID: Int) : GcmNotification(context, notificationID) {
    var message: String? = null
    var clickIntent: PendingIntent? = null
    /**
     * Action buttons, kept in the order of addAction calls; nothing removes them.
     */
    private val actions = mutableListOf<NotificationCompat.Action>()

    fun addAction(action: NotificationCompat.Action) {
        actions.add(action)
    }

    /**
     * A no-op here; subclasses that read the push payload override it.
     */
    override fun parseExtras(extras: Map<String, String>) {
    }

    override fun show(): Boolean {
        if (TextUtils.isNullOrEmpty(message)) {
            return false
        }

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // Called on every show; re-creating an existing channel only updates its name and
        // description, never its importance.
        createNotificationChannel(context)
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
            .setContentTitle(context.getString(R.string.app_name))
            .setAutoCancel(true)
            .setVibrate(longArrayOf(0, 300))
            .setSound(soundUri)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setStyle(NotificationCompat.BigTextStyle().bigText(TextUtils.getHtmlText(message)))
            .setContentText(TextUtils.getHtmlText(message))
            .extend(NotificationCompat.WearableExtender())
            .setWhen(time.time)
            .setShowWhen(true)

        if (clickIntent != null) {
            builder.setContentIntent(clickIntent)
        }

        for (action in actions) {
            builder.addAction(action)
        }

        val notification = builder.build()

        notificationManager.notify(notificationID, notification)

        return true
    }

    private fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.getString(R.string.channel_info)
            val channel = NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH)
            channel.description = context.getString(R.string.channel_info_description)
            notificationManager.createNotificationChannel(channel)
        }
    }

    companion object {
        /**
         * All subclasses post to this one channel.
         */
        private const val CHANNEL_ID = "default_channel"
    }
}
