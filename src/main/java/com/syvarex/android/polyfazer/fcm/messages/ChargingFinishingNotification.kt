/*
 * Follows the same flow as the charging-finished notification but with a different fixed message:
 * init builds a launcher-style intent to MainMapActivity, and show() starts ChargingService with
 * RESTORE_STATE before posting through SimpleTextNotification.
 */
package com.syvarex.android.polyfazer.fcm.messages

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.charging.service.ChargingService
import com.syvarex.android.polyfazer.MainMapActivity

class ChargingFinishingNotification(context: Context, notificationID: Int) : SimpleTextNotification(context, notificationID) {
    init {
        message = context.getString(R.string.notification_charging_finishing)

        val intent = Intent(context, MainMapActivity::class.java)
        // Launcher-style flags bring an existing task forward instead of stacking another
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.action = Intent.ACTION_MAIN
        intent.addCategory(Intent.CATEGORY_LAUNCHER)

        clickIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    override fun show(): Boolean {
        // ContextCompat calls startForegroundService on API 26 and up, and startService below
        // that.
        ContextCompat.startForegroundService(context, ChargingService.newIntent(context, ChargingService.Companion.Action.RESTORE_STATE))
        return super.show()
    }
}
