/*
 * Posts the reservation-finished notification; like the charging notifications, a tap opens
 * MainMapActivity as the launcher would, and show() first asks ChargingService to RESTORE_STATE.
 */
package com.syvarex.android.polyfazer.fcm.messages

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.charging.service.ChargingService
import com.syvarex.android.polyfazer.MainMapActivity

class ReservationCompletedNotification(context: Context, notificationID: Int) : SimpleTextNotification(context, notificationID) {
    init {
        message = context.getString(R.string.notification_reservation_finished)

        val intent = Intent(context, MainMapActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.action = Intent.ACTION_MAIN
        intent.addCategory(Intent.CATEGORY_LAUNCHER)

        // Shares request code 0 and an equal intent with the charging notifications, so all of
        // them update one pending intent.
        clickIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    override fun show(): Boolean {
        // Runs whether or not the notification itself gets posted.
        ContextCompat.startForegroundService(context, ChargingService.newIntent(context, ChargingService.Companion.Action.RESTORE_STATE))
        return super.show()
    }
}
