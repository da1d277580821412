/*
 * Runs a foreground service that keeps a notification up while the user has charging sessions in
 * progress. Commands built by newIntent add a session to, or remove one from, the in-memory
 * chargingStates list, or they stop the service. A restore command, or a restart with no intent,
 * fetches the active sessions from the server. The observer registered in onCreate replaces the
 * list with the result and updates the notification, the launcher badge and the wearable. It then
 * either stops the service or, when wear sync is enabled, schedules another fetch every 60
 * seconds.
 */
package com.syvarex.android.polyfazer.charging.service

import android.app.IntentService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Log

import androidx.core.app.NotificationCompat

import com.syvarex.android.polyfazer.CustomApplication
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.charging.ChargeControlActivity
import com.syvarex.android.polyfazer.model.Session
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest
import com.syvarex.android.polyfazer.wear.WearConnectorService

import me.leolin.shortcutbadger.ShortcutBadger

import retrofit2.Response

class ChargingService : IntentService(ChargingService::class.java.simpleName) {
    private val handler = Handler()
    /**
     * Sessions are matched by sessionID. The list size is the badge count, and the list decides
     * the notification text.
     */
    private val chargingStates = mutableListOf<Session>()
    /**
     * Each run fetches sessions again, and the observer re-posts this runnable. So while sessions
     * remain and wear sync is on, a fetch repeats every REFRESH_INTERVAL_MS.
     */
    private val refresher = Runnable {
        restoreChargingState()
    }

    /**
     * This is re-read from preferences on each command that has an action. Until then it stays
     * false, and no periodic refresh is scheduled.
     */
    private var wearNotificationsEnabled = false

    private val getSessionsRequest = LiveDataRequest<List<Session>>(null, true, false)

    override fun onCreate() {
        super.onCreate()

        // observeForever is not bound to a lifecycle, so onDestroy must dispose the request.
        getSessionsRequest.data.observeForever(object : BaseObserverAdapter<List<Session>>(this@ChargingService) {
            override fun onSuccess(result: List<Session>, response: Response<List<Session>>) {
                // The server result replaces the local list. Only charging, starting or
                // waiting-for-cable-removal sessions are kept. For example, [CHARGING, RESERVED]
                // becomes a list of one, even though ADD_STATE may have added the reserved session
                // before.
                chargingStates.clear()
                for (s in result) {
                    if (s.polyfazerState == Session.PolyfazerState.CHARGING ||
                        s.polyfazerState == Session.PolyfazerState.STARTING ||
                        s.polyfazerState == Session.PolyfazerState.WAITING_FOR_CABLE_REMOVAL
                    ) {
                        chargingStates.add(s)
                    }
                }
                updateNotification()

                if (chargingStates.isEmpty()) {
                    Log.d(TAG, "No states, stopping the service")
                    updateWearable(null)
                    stop()
                } else {
                    // Only the first kept session is sent to the wearable.
                    updateWearable(chargingStates[0])
                    // The pending refresh is removed before posting, so at most one refresh is
                    // queued.
                    handler.removeCallbacks(refresher)
                    if (wearNotificationsEnabled)
                        handler.postDelayed(refresher, REFRESH_INTERVAL_MS)
                }
            }
        })

        // startForeground runs as soon as the service is created, showing the synchronizing text
        // until a command or result changes it.
        updateNotification(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        getSessionsRequest.dispose()
    }

    override fun onHandleIntent(intent: Intent?) {

    }

    /**
     * updateNotification(true) sets the badge to the current list size, and removeCount then
     * clears it. stopForeground(true) takes the notification down, and the queued refresh is
     * cancelled.
     */
    private fun stop() {
        updateNotification(true)
        stopForeground(true)
        stopSelf()
        handler.removeCallbacks(refresher)
        ShortcutBadger.removeCount(this)
    }

    /**
     * If the sessionID is already present, the method returns early, and the refresh schedule is
     * left untouched.
     */
    private fun addChargingState(state: Session) {
        // Prevent duplicates
        for (s in chargingStates) {
            if (s.sessionID == state.sessionID) {
                return
            }
        }
        chargingStates.add(state)
        handler.removeCallbacks(refresher)

        if (wearNotificationsEnabled)
            handler.postDelayed(refresher, REFRESH_INTERVAL_MS)
    }

    /**
     * Only the first session with a matching sessionID is removed. The break leaves the loop right
     * after the removal, before the list iterator would be used again.
     */
    private fun removeChargingState(state: Session) {
        for (s in chargingStates) {
            if (s.sessionID == state.sessionID) {
                chargingStates.remove(s)
                break
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null && intent.action != null) {
            // Ask the preferences if the user has enabled the Wear Apps functionality
            wearNotificationsEnabled = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(PREFERENCE_WEAR_ENABLED, false)

            // A missing extra, or one of another type, gives null, and then ADD_STATE and
            // REMOVE_STATE do nothing.
            val state = intent.getSerializableExtra(EXTRA_SESSION) as? Session
            // An action string that names no Action makes valueOf throw.
            val action = Action.valueOf(intent.action ?: Action.NO_ACTION.name)
            when (action) {
                Action.ADD_STATE -> if (state != null) {
                    addChargingState(state)
                    updateNotification()
                }
                // The synchronizing text is shown during the removal. If that leaves the list
                // empty, the service stops; otherwise the normal text returns.
                Action.REMOVE_STATE -> if (state != null) {
                    updateNotification(true)
                    removeChargingState(state)
                    if (chargingStates.isEmpty()) {
                        stop()
                    } else {
                        updateNotification()
                    }
                }
                // The synchronizing text stays until the fetched result reaches the observer.
                Action.RESTORE_STATE -> {
                    updateNotification(true)
                    restoreChargingState()
                }
                // NO_ACTION also stops the service.
                Action.STOP_SERVICE -> stop()
                else -> stop()
            }
        } else {
            // A restart with no intent, or an intent with no action, restores the sessions from
            // the server, which stops the service when none is active, and asks not to be
            // restarted. A handled command returns START_STICKY.
            restoreChargingState()
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    /**
     * The result comes back asynchronously through the observer registered in onCreate.
     */
    private fun restoreChargingState() {
        getSessionsRequest.execute((applicationContext as CustomApplication).liveDataRepository.getActiveSessions())
    }

    /**
     * A null state tells WearConnectorService there is no active charge.
     */
    private fun updateWearable(state: Session?) {
        val syncIntent = Intent(this, WearConnectorService::class.java)
        syncIntent.action = WearConnectorService.ACTION_SYNC_STATE
        syncIntent.putExtra(WearConnectorService.EXTRA_CHARGE_STATE, state)
        startService(syncIntent)
    }

    /**
     * stateSync forces the synchronizing text. Otherwise the text depends on the sessions in
     * chargingStates.
     */
    private fun updateNotification(stateSync: Boolean = false) {
        val context: Context = this
        val intent = ChargeControlActivity.newIntent(context)
        ShortcutBadger.applyCount(context, chargingStates.size)

        val stackBuilder = TaskStackBuilder.create(context)
        stackBuilder.addNextIntentWithParentStack(intent)
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent for request code 0 and updates its
        // extras on each call.
        val pendingIntent =
            stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)

        val contentText: String = if (stateSync) {
            getString(R.string.text_synchronizing_charging_state)
        } else {
            // all() is true on an empty list. So an empty list without stateSync shows the
            // reservation text, as does a list made only of RESERVED sessions.
            if (chargingStates.all { it.polyfazerState == Session.PolyfazerState.RESERVED }) {
                getString(R.string.text_reservation_in_progress)
            } else {
                getString(R.string.text_charge_in_progress)
            }
        }

        // On API 26+ the channel must exist before a notification posted to
        // NOTIFICATION_CHANNEL_ID can show.
        createNotificationChannel(context)

        val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .setContentTitle(contentText)
            .setOngoing(true)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setVibrate(longArrayOf(0))
            .addAction(R.drawable.ic_clock, getString(R.string.button_view_details), pendingIntent)
            .setContentIntent(pendingIntent)
            .build()

        // Calling startForeground again with the same SERVICE_ID replaces the shown notification
        // rather than adding another.
        startForeground(SERVICE_ID, notification)
    }

    private fun createNotificationChannel(context: Context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.getString(R.string.channel_service)
            // Low importance shows the notification without sound.
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                name,
                importance
            )
            channel.description = context.getString(R.string.channel_service_description)
            channel.vibrationPattern = longArrayOf(0)
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }
    }

    companion object {
        private val TAG = ChargingService::class.java.simpleName

        private const val EXTRA_SESSION = "extra_service_session"
        private const val NOTIFICATION_CHANNEL_ID = "polyfazer_charging_service_channel"
        private const val REFRESH_INTERVAL_MS = 60_000L
        private const val SERVICE_ID = 666

        private const val PREFERENCE_WEAR_ENABLED = "wearable_sync_enabled"

        /**
         * The action is stored by its enum name, which onStartCommand turns back into an Action
         * with valueOf. The session extra is only set when state is non-null.
         */
        fun newIntent(context: Context, action: Action, state: Session? = null): Intent {
            val intent = Intent(context, ChargingService::class.java)
            intent.action = action.name
            if (state != null)
                intent.putExtra(EXTRA_SESSION, state)
            return intent
        }

        enum class Action {
            ADD_STATE,
            REMOVE_STATE,
            RESTORE_STATE,
            STOP_SERVICE,
            NO_ACTION
        }
    }
}
