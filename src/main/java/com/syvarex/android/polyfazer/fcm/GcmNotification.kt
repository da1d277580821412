/*
 * Base for push notifications: GcmNotificationFactory creates a subclass and feeds it the message
 * data through parseExtras. The factory then stamps time and type, and the receiving service calls
 * show.
 */
package com.syvarex.android.polyfazer.fcm

import android.app.NotificationManager
import android.content.Context

import java.util.Date

abstract class GcmNotification(protected var context: Context, val notificationID: Int) {
    var time: Date = Date()
    var type: GcmNotificationFactory.NotificationType? = null
    val notificationManager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    abstract fun parseExtras(extras: Map<String, String>)

    abstract fun show(): Boolean

    override fun toString(): String = "GcmNotification(notificationID=$notificationID, time=$time, type=$type)"
}
