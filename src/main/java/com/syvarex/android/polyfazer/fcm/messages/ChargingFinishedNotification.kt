/*
 * Posts the charging-finished text notification, and a tap on it reopens MainMapActivity the way
 * the launcher would. On show, it first restarts ChargingService with RESTORE_STATE and then hands
 * off to SimpleTextNotification to post. The message and click intent are fixed in init, so
 * parseExtras stays the inherited no-op.
 */
package com.syvarex.android.polyfazer.fcm.messages

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.charging.service.ChargingService
import com.syvarex.android.polyfazer.MainMapActivity

class ChargingFinishedNotification(context: Context, notificationID: Int) : SimpleTextNotification(context, notificationID) {
    init {
        message = context.getString(R.string.notification_charging_finished)

        val intent = Intent(context, MainMapActivity::class.java)
        // MAIN/LAUNCHER plus RESET_TASK_IF_NEEDED makes the tap act like the launcher icon. An
        // existing task is brought forward rather than stacking another MainMapActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.action = Intent.ACTION_MAIN
        intent.addCategory(Intent.CATEGORY_LAUNCHER)

        // Request code 0 with FLAG_UPDATE_CURRENT means an equal pending intent is reused and has
        // its extras replaced.
        clickIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    override fun show(): Boolean {
        // The service starts even if super.show() later returns false.
        ContextCompat.startForegroundService(context, ChargingService.newIntent(context, ChargingService.Companion.Action.RESTORE_STATE))
        return super.show()
    }
}
