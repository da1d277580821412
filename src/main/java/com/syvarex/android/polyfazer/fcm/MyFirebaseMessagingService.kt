/*
 * Receives push messages and shows one only when push is enabled, a user is stored and the
 * message's username equals that user's email. Building the notification is left to
 * GcmNotificationFactory. The companion also keeps a per-install device ID.
 */
package com.syvarex.android.polyfazer.fcm

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.syvarex.android.polyfazer.model.User

import java.util.UUID

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val context = this
        // Push defaults to enabled when the preference was never written.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_PUSH_ENABLED, true)) {
            Log.i(TAG, "Push disabled - ignoring notification")
            return
        }
        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            val data = remoteMessage.data
            val user = User.loadFromSharedPreferences(context)

            val email = user?.email
            if (email == null) {
                Log.d(TAG, "onMessageReceived: no user logged in: ignoring the notification.")
                return
            }

            // A message for another account, or one without a username, is dropped, because null
            // never equals the stored email.
            val username = data["username"]
            if (email != username) {
                Log.d(TAG, "Ignoring gcm notification for user: " + username + ", current user is: " + email)
                return
            }

            val notification = GcmNotificationFactory().buildNotification(context, data)
            // A null result means the type was unknown, disabled or handled without a
            // notification. The value returned by show is not used.
            notification?.show()
        }
    }

    companion object {
        private val TAG = MyFirebaseMessagingService::class.java.simpleName
        private const val PREF_PUSH_ENABLED = "push_enabled"
        private const val PREF_DEVICE_ID = "device_id"
        /**
         * Returns the stored ID, or on the first call generates a random UUID, saves it
         * asynchronously with apply and returns it, so later calls get the same value.
         */
        fun getDeviceID(context: Context): String {
            var deviceID = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_DEVICE_ID, null)
            if (deviceID == null) {
                deviceID = UUID.randomUUID().toString()
                Log.d(TAG, "Generating new device ID: $deviceID")
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_DEVICE_ID, deviceID).apply()
            }
            return deviceID
        }
    }
}
