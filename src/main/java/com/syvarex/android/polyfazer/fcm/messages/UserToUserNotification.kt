/*
 * Turns a user-to-user chat push into a notification: parseExtras decodes the JSON in
 * extras["data"] into a UserToUserMessage and, by its type, sets the message, the click intent and
 * a Respond action. show() vibrates, then defers to SimpleTextNotification, which posts nothing if
 * no type branch set a message.
 */
package com.syvarex.android.polyfazer.fcm.messages

import android.app.PendingIntent
import android.content.Context

import androidx.core.app.NotificationCompat

import com.syvarex.android.polyfazer.CustomApplication
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.fcm.chat.UserToUserResponseActivity
import com.syvarex.android.polyfazer.model.UserToUserMessage
import com.syvarex.android.polyfazer.utils.VibrationManager

class UserToUserNotification(context: Context, notificationID: Int) : SimpleTextNotification(context, notificationID) {
    override fun parseExtras(extras: Map<String, String>) {
        // Any failure, including a failed cast or malformed JSON, is printed and leaves the
        // notification without a message.
        try {
            val apiService = (context.applicationContext as CustomApplication).apiService
            val msg = apiService.gson.fromJson(extras["data"], UserToUserMessage::class.java)
            if (msg != null) {
                when (msg.type) {
                    UserToUserMessage.Type.QUESTION_CHARGE_FINISH_TIME -> {
                        val answerIntent = UserToUserResponseActivity.newIntent(context, msg)
                        // Request code 101 keeps this apart from the other pending intents;
                        // FLAG_UPDATE_CURRENT swaps in the latest message.
                        val respondPendingIntent = PendingIntent.getActivity(context, 101, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                        val answerAction = NotificationCompat.Action(0, context.getString(R.string.button_respond), respondPendingIntent)
                        clickIntent = respondPendingIntent
                        addAction(answerAction)
                        message = context.getString(R.string.text_user_to_user_charge_finish_notification_message)
                    }
                    UserToUserMessage.Type.RESPONSE_CHARGE_FINISH_TIME -> {
                        // Single-digit minutes are zero-padded: "5" gives "05", "30" stays as it
                        // is, and a missing value gives "00".
                        var minutes = msg.getParam("minutes")
                        if (minutes == null) {
                            minutes = "00"
                        }
                        message = context.getString(R.string.text_user_to_user_charge_finish_response_message, msg.getParam("hours"), if (minutes.length == 1) "0" + minutes else minutes)
                    }
                    else -> {
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun show(): Boolean {
        // Vibrates even when super.show() then posts nothing.
        VibrationManager.vibrate(context, VibrationManager.VibrationType.MEDIUM)

        return super.show()
    }
}
