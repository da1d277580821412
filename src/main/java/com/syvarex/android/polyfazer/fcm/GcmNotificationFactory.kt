/*
 * Turns the data map of a push message into a ready GcmNotification, or into null. The type key
 * selects a subclass with a fixed ID, and some types are gated by a preference. CHARGING_STARTED
 * instead restarts the charging service. A built object is then filled from the extras and stamped
 * with time and type.
 */
package com.syvarex.android.polyfazer.fcm

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log

import androidx.core.content.ContextCompat

import com.syvarex.android.polyfazer.charging.service.ChargingService
import com.syvarex.android.polyfazer.fcm.messages.ChargingFinishedNotification
import com.syvarex.android.polyfazer.fcm.messages.ChargingFinishingNotification
import com.syvarex.android.polyfazer.fcm.messages.CustomTextNotification
import com.syvarex.android.polyfazer.fcm.messages.PromoCodeRedeemedNotification
import com.syvarex.android.polyfazer.fcm.messages.ReservationCompletedNotification
import com.syvarex.android.polyfazer.fcm.messages.UserToUserNotification

import java.text.ParseException
import java.util.Date

class GcmNotificationFactory() {
    enum class NotificationType {
        CHARGING_COMPLETE,
        USER_TO_USER,
        CHARGING_STARTED,
        CHARGING_FINISHING_SOON,
        COUPON_REDEEMED,
        RESERVATION_CANCELLED,
        TEXT
    }

    companion object {
        private val TAG = GcmNotificationFactory::class.java.simpleName
        /**
         * Charging finished, charging finishing soon and reservation cancelled all use this same
         * ID.
         */
        private const val CHARGING_FINISHED_ID = 1
        private const val USER_TO_USER_ID = 2
        private const val PROMO_CODE_REDEEMED_ID = 3
        private const val TEXT_ID = 4
    }

    fun buildNotification(context: Context, extras: Map<String, String>): GcmNotification? {
        val typeStr = extras["type"]
        if (typeStr == null) {
            Log.e(TAG, "Unknown notification type: Type not set.")
            return null
        }

        try {
            // Upper-casing then trimming lets " text " match TEXT. A string naming no constant
            // makes valueOf throw IllegalArgumentException, which is handled below as an unknown
            // type.
            val notificationType = NotificationType.valueOf(typeStr.uppercase().trim { it <= ' ' })
            Log.d(TAG, "Building new notification with type: $notificationType")
            Log.d(TAG, "Extras: $extras")
            val notification = when (notificationType) {
                NotificationType.CHARGING_COMPLETE -> ChargingFinishedNotification(context, CHARGING_FINISHED_ID)
                NotificationType.USER_TO_USER -> {
                    // Chat messages are shown unless the user turned this preference off; it
                    // defaults to on.
                    if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("user_to_user_enabled", true)) {
                        return null
                    }
                    UserToUserNotification(context, USER_TO_USER_ID)
                }
                NotificationType.CHARGING_STARTED -> {
                    // No notification is produced for this type; the charging service is started
                    // in the foreground to restore its state.
                    ContextCompat.startForegroundService(context, ChargingService.newIntent(context, ChargingService.Companion.Action.RESTORE_STATE))
                    return null
                }
                NotificationType.CHARGING_FINISHING_SOON -> {
                    // Unlike chat, this warning stays off unless the preference has been enabled.
                    if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_falloff_detection", false)) {
                        return null
                    }
                    ChargingFinishingNotification(context, CHARGING_FINISHED_ID)
                }
                NotificationType.COUPON_REDEEMED -> PromoCodeRedeemedNotification(context, PROMO_CODE_REDEEMED_ID)
                NotificationType.RESERVATION_CANCELLED -> ReservationCompletedNotification(context, CHARGING_FINISHED_ID)
                NotificationType.TEXT -> CustomTextNotification(context, TEXT_ID)
            }

            // A ParseException raised while reading the extras is caught below, and the result is
            // null.
            notification.parseExtras(extras)
            // Time is reset here, after parsing, rather than kept from construction.
            notification.time = Date()
            notification.type = notificationType
            return notification
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "Unknown notification type: $typeStr", e)
        } catch (e: ParseException) {
            Log.e(TAG, "Notification data parsing exception: $extras", e)
        }

        return null
    }
}
