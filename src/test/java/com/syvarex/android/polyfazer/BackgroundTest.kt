/*
 * Drives background features through Robolectric: geofences that a map start sets up or tears down
 * by a setting, and station-nearby notifications from fence transitions. It also covers the shake
 * dialog that leads back to the map and sign-out when the token is refused. Robolectric only
 * records service starts and never runs them, so each test pulls the recorded intents and runs the
 * matching service by hand. Settings are written into the default shared preferences before the
 * screen that reads them starts.
 */
package com.syvarex.android.polyfazer

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.preference.PreferenceManager
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.LocationServices
import com.syvarex.android.polyfazer.TestSupport.app
import com.syvarex.android.polyfazer.TestSupport.backend
import com.syvarex.android.polyfazer.TestSupport.signIn
import com.syvarex.android.polyfazer.TestSupport.started
import com.syvarex.android.polyfazer.TestSupport.startMap
import com.syvarex.android.polyfazer.TestSupport.waitUntil
import com.syvarex.android.polyfazer.about.AboutActivity
import com.syvarex.android.polyfazer.location.GeoFenceCommandService
import com.syvarex.android.polyfazer.location.GeoFenceIntentService
import com.syvarex.android.polyfazer.model.PromoCode
import com.syvarex.android.polyfazer.payment.history.SessionHistoryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    @Before
    fun setUp() {
        backend.reset()
    }

    private val preferences get() = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Shadow of the notification manager, read by notification id.
     */
    private val manager get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** The services the app asked Android to start that run the given class. */
    private fun startedServices(kind: Class<*>) =
        generateSequence { shadowOf(app).nextStartedService }.filter { it.component?.className == kind.name }.toList()

    @Test
    fun theSettingFencesEveryStationOnceADayEnteringOneNamesItAndLeavingClearsIt() {
        startMap()
        // Each startedServices call drains Robolectric's queue of start requests, so a check sees
        // only the starts since the previous call. With the setting off, a map start requests no
        // geofence command.
        assertTrue(startedServices(GeoFenceCommandService::class.java).isEmpty())

        preferences.edit().putBoolean("pref_geofencing", true).apply()
        startMap()
        // single() fails unless exactly one command start was requested.
        val setup = startedServices(GeoFenceCommandService::class.java).single()
        Robolectric.buildService(GeoFenceCommandService::class.java, setup).create().startCommand(0, 1)
        waitUntil { preferences.contains("pref_last_geofencing_time") }
        // Sorting makes the check independent of the order the fences were registered in; there is
        // one fence per station id.
        assertEquals(listOf("1", "2", "3", "4", "5"), LocationServices.GeofencingApi.geofences.map { it.requestId }.sorted())
        startMap()
        // Once the time is stored, another map start with the setting still on requests no
        // command.
        assertTrue(startedServices(GeoFenceCommandService::class.java).isEmpty())

        LocationServices.GeofencingApi.deliverTransition(app, Geofence.GEOFENCE_TRANSITION_ENTER, "4")
        Robolectric.buildIntentService(GeoFenceIntentService::class.java, startedServices(GeoFenceIntentService::class.java).single()).create().handleIntent()
        // 110 is the id the nearby notification is posted and cancelled under.
        val nearby = manager.getNotification(110)
        assertEquals(app.getString(R.string.notification_station_nearby, "Bratislava Mall"), nearby.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Tapping the notification opens the map.
        assertEquals(MainMapActivity::class.java.name, shadowOf(nearby.contentIntent).savedIntent.component!!.className)

        LocationServices.GeofencingApi.deliverTransition(app, Geofence.GEOFENCE_TRANSITION_EXIT, "4")
        Robolectric.buildIntentService(GeoFenceIntentService::class.java, startedServices(GeoFenceIntentService::class.java).single()).create().handleIntent()
        // Leaving the same fence removes that notification.
        assertNull(manager.getNotification(110))

        preferences.edit().putBoolean("pref_geofencing", false).apply()
        startMap()
        val tearDown = startedServices(GeoFenceCommandService::class.java).single()
        Robolectric.buildService(GeoFenceCommandService::class.java, tearDown).create().startCommand(0, 2)
        // The teardown run removes every fence.
        assertTrue(LocationServices.GeofencingApi.geofences.isEmpty())
        startMap()
        assertTrue(startedServices(GeoFenceCommandService::class.java).isEmpty())
    }

    /** A screen open on a device with an accelerometer, shaken hard. */
    private fun shakenScreen(): AboutActivity {
        // Only create runs here, so the sensor can be added before start and resume.
        val screen = Robolectric.buildActivity(AboutActivity::class.java, AboutActivity.newIntent(app, AboutActivity.AboutPageType.ABOUT)).create()
        val sensors = shadowOf(screen.get().getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // The accelerometer must exist before resume: a detector such as ShakeDetector registers
        // only when getDefaultSensor returns a sensor.
        sensors.addSensor(accelerometer)
        screen.start().resume().visible()
        
        // 40 and 9.8 m/s² divided by gravity give about 4.08 and 1.0 g, a magnitude near 4.2 g,
        // above the 2.7 g threshold; with lastShakeMs at 0, the pause check passes too.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(40f, 0f, 9.8f)).build())
        return screen.get()
    }

    @Test
    fun aShakeOffersTheMapOnlyWithTheSettingOn() {
        shakenScreen()
        // With the setting off, a shake shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        preferences.edit().putBoolean("pref_shake_to_return", true).apply()
        val about = shakenScreen()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work the click queued before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        val map = started(about, MainMapActivity::class.java)!!
        // With CLEAR_TOP, screens above an existing map in the task are closed.
        assertTrue(map.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }

    @Test
    fun anExpiredSignInSignsOutAndRestartsTheApp() {
        signIn()
        // A pinned promo gives the sign-out something to clear.
        PromoCode.setPinnedPromoID(app, 1)
        app.apiService.token = "expired"
        val history = Robolectric.buildActivity(SessionHistoryActivity::class.java).setup().get()
        // The token going null marks the sign-out.
        waitUntil { app.apiService.token == null }
        assertTrue(app.mainUser.isGuest)
        // -1 is what getPinnedPromoID reads once the pin set above is cleared.
        assertEquals(-1, PromoCode.getPinnedPromoID(app))
        val restart = started(history, MainMapActivity::class.java)
        assertNotNull(restart)
        // The restart asks Android to clear the task, so the history screen does not stay behind
        // the map.
        assertTrue(restart!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }
}
