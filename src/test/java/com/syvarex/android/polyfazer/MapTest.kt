/*
 * Robolectric tests drive MainMapActivity end to end against the shared backend from TestSupport,
 * which every test resets first. A test starts the map, gets its GoogleMap through mapOf, and then
 * calls waitUntil, which runs the main looper until markers or views reach the expected state. It
 * then taps views, markers or drawer items and checks the intents the activity started, read
 * through started() or by draining the shadow's started-activity queue. Markers are matched by
 * snippet: plain ids for the app's own stations and an "E" prefix for external ones. Changes to
 * the backend are made inside synchronized(backend).
 */
package com.syvarex.android.polyfazer

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.zxing.client.android.Intents
import com.syvarex.android.polyfazer.TestSupport.app
import com.syvarex.android.polyfazer.TestSupport.backend
import com.syvarex.android.polyfazer.TestSupport.grantLocation
import com.syvarex.android.polyfazer.TestSupport.mapOf
import com.syvarex.android.polyfazer.TestSupport.startMap
import com.syvarex.android.polyfazer.TestSupport.started
import com.syvarex.android.polyfazer.TestSupport.text
import com.syvarex.android.polyfazer.TestSupport.waitUntil
import com.syvarex.android.polyfazer.charging.ChargeControlActivity
import com.syvarex.android.polyfazer.charging.TemporaryChargingCompletedActivity
import com.syvarex.android.polyfazer.locations.ConnectorSelectionActivity
import com.syvarex.android.polyfazer.locations.LocationDetailActivity
import com.syvarex.android.polyfazer.model.location.LocationFilter
import com.syvarex.android.polyfazer.views.LockableBottomSheetBehavior
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowNfcAdapter
import java.util.concurrent.TimeUnit

/**
 * Under RobolectricTestRunner the Android framework, the main looper and the shadows used below
 * all run on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class MapTest {
    /**
     * The server behind backend is ApiServer.shared, one object for the whole process. Without
     * this reset, charges started or users created in one test would leak into the next.
     */
    @Before
    fun setUp() {
        backend.reset()
    }

    /**
     * first throws NoSuchElementException while no marker has that snippet, which is why one wait
     * below wraps this call in runCatching.
     */
    private fun GoogleMap.marker(snippet: String): Marker = markers.first { it.snippet == snippet }

    /**
     * Samples the centre pixel of the marker icon and masks away the alpha byte, so an opaque
     * pixel 0xFF2E7D32 compares as 0x2E7D32.
     */
    private fun Marker.colour(): Int = icon.bitmap.let { it.getPixel(it.width / 2, it.height / 2) } and 0xFFFFFF

    /**
     * Counts only the app's own stations and waits for an exact match, so more markers than
     * expected keep it waiting until waitUntil's 10-second timeout fails the test.
     */
    private fun loaded(map: GoogleMap, count: Int) = waitUntil { map.markers.count { !it.snippet.startsWith("E") } == count }

    @Test
    fun stationsAreColouredByStatusWithTheSavedFilterTheNearestShownAndTheMapControlled() {
        // The position and permission are set before the activity starts, so the nearest station
        // and the distances are computed from them on the first load.
        grantLocation(50.0870, 14.4210)
        // The filter is saved before startMap so the activity reads it when it starts. With it,
        // three own stations are expected instead of the five the unfiltered tests wait for.
        LocationFilter().apply { isShowOnlyOpen = true }.save(app)
        val activity = startMap()
        val map = mapOf(activity)
        loaded(map, 3)

        // Comparing as a set ignores marker order, and external markers are filtered out first.
        assertEquals(setOf("1", "4", "5"), map.markers.map { it.snippet }.filterNot { it.startsWith("E") }.toSet())
        assertEquals(0x2E7D32, map.marker("1").colour())
        assertEquals(0xF9A825, map.marker("4").colour())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.containerNearestLocation).visibility)
        assertEquals("Prague Central Garage", activity.text(R.id.nearestLocationName))

        activity.findViewById<View>(R.id.mapLayerButton).performClick()
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.mapType)
        // Moving the camera away first means the wait below can only pass if the my-location
        // button re-centres on the granted latitude.
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(LatLng(0.0, 0.0)))
        activity.findViewById<View>(R.id.myLocationButton).performClick()
        waitUntil { map.cameraPosition.target.latitude == 50.0870 }

        // The change is made after the first load, so marker 5 can only take the colour asserted
        // for marker 4 if the refresh button reloads the stations.
        synchronized(backend) { backend.start(backend.users[2]!!, 511, null, null, null) }
        activity.findViewById<View>(R.id.refreshButton).performClick()
        // runCatching turns a missing marker into false, because marker("5") throws while a
        // refresh has the marker absent.
        waitUntil { runCatching { map.marker("5").colour() == 0xF9A825 }.getOrDefault(false) }
    }

    @Test
    fun theSixtySecondRefreshRunsAgainAfterReturningFromAnotherScreen() {
        val controller = Robolectric.buildActivity(MainMapActivity::class.java).setup()
        val map = mapOf(controller.get())
        loaded(map, 5)
        // Pausing and stopping, then restarting and resuming, plays leaving for another screen and
        // coming back.
        controller.pause().stop()
        controller.restart().start().resume()

        synchronized(backend) { backend.start(backend.users[2]!!, 511, null, null, null) }
        // Advances the paused main looper's clock 61 seconds, one past the interval, so the
        // periodic refresh fires only if it was scheduled again on resume. Otherwise the wait
        // below times out.
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS)
        waitUntil { map.marker("5").colour() == 0xF9A825 }
    }

    @Test
    fun aTappedMarkerOpensItsSheetWhichTheMapTapOrBackCloses() {
        grantLocation(50.0870, 14.4210)
        val activity = startMap()
        val map = mapOf(activity)
        loaded(map, 5)
        val sheet = activity.findViewById<View>(R.id.bottomSheet)
        // The cast fails if the sheet has any other behaviour. Dragging is locked while the sheet
        // is collapsed.
        val behavior = BottomSheetBehavior.from(sheet) as LockableBottomSheetBehavior<View>
        assertFalse(behavior.isAllowDragging)

        assertTrue(map.clickMarker(map.marker("1")))
        // The distance fills in after the sheet expands, so the wait also requires it to leave its
        // "-" placeholder.
        waitUntil { behavior.state == BottomSheetBehavior.STATE_EXPANDED && activity.text(R.id.distance) != "-" }
        assertEquals("Prague Central Garage", activity.text(R.id.textPromoTitle))
        // This is the distance from the granted position to the station at 50.083, 14.4356, the
        // coordinates the navigation link carries below.
        assertEquals("1.1 km", activity.text(R.id.distance))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.containerSessions).visibility)
        activity.findViewById<View>(R.id.buttonLocationDetail).performClick()
        val detail = started(activity, LocationDetailActivity::class.java)!!
        // The id passed to the detail screen is the same one the marker carries as its snippet.
        assertEquals(1, detail.getIntExtra("extra_location_id", -1))
        activity.findViewById<View>(R.id.navigateButton).performClick()
        // Drains the started intents until an ACTION_VIEW. If none is found, the sequence ends at
        // null and first throws.
        assertEquals("http://maps.google.com/maps?daddr=50.083,14.4356", generateSequence { shadowOf(activity).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }.dataString)

        // A tap on empty map collapses the sheet and locks dragging again.
        map.clickMap(LatLng(49.0, 15.0))
        waitUntil { behavior.state == BottomSheetBehavior.STATE_COLLAPSED }
        assertFalse(behavior.isAllowDragging)

        map.clickMarker(map.marker("4"))
        waitUntil { behavior.state == BottomSheetBehavior.STATE_EXPANDED }
        // With the sheet expanded, back only collapses it and the activity keeps running.
        activity.onBackPressed()
        waitUntil { behavior.state == BottomSheetBehavior.STATE_COLLAPSED }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun externalStationsArePagedInAndOpenTheirOwnDetailAndAStationTappedAfterOneKeepsItsSheet() {
        val activity = startMap()
        val map = mapOf(activity)
        // No location is granted here; the test only waits until three external markers, with
        // snippets starting "E:", are present.
        waitUntil { map.markers.count { it.snippet.startsWith("E:") } == 3 }

        map.clickMarker(map.marker("E:902"))
        waitUntil { activity.text(R.id.textPromoTitle) == "Dresden Old Town" }
        // External stations show a fixed message instead of controls.
        assertEquals(app.getString(R.string.text_cannot_control_this_station), activity.text(R.id.locationInfo))
        activity.findViewById<View>(R.id.buttonLocationDetail).performClick()
        val intent = started(activity, ExternalLocationActivity::class.java)!!

        // The captured intent is started by hand to check that the external detail screen loads
        // its own data for that station.
        val detail = Robolectric.buildActivity(ExternalLocationActivity::class.java, intent).setup().get()
        waitUntil { detail.text(R.id.textTitle) == "Dresden Old Town" }
        assertTrue(detail.text(R.id.textAddress).contains("Dresden"))

        map.clickMarker(map.marker("1"))
        // There is no wait here, so the sheet has to show an own station's title straight after
        // the tap, even after an external one was shown.
        assertEquals("Prague Central Garage", activity.text(R.id.textPromoTitle))
        val external = map.markers.filter { it.snippet.startsWith("E:") }
        activity.findViewById<View>(R.id.refreshButton).performClick()
        // The old marker objects are kept, so this wait passes only when a full set of three new
        // external markers has replaced them.
        waitUntil { map.markers.filter { it.snippet.startsWith("E:") }.let { it.size == 3 && it.none(external::contains) } }
        // The refresh must not clear or change the sheet of the station the user tapped.
        assertEquals("Prague Central Garage", activity.text(R.id.textPromoTitle))
    }

    @Test
    fun aSignedInDriverSeesTheirRunningChargeInOneCurrencyAndTapsThroughToIt() {
        TestSupport.signIn()
        // The charge is created before the map starts, so it is fetched on startup.
        synchronized(backend) { backend.start(backend.users[1]!!, 111, null, null, null) }
        val activity = startMap()
        mapOf(activity)
        waitUntil { activity.findViewById<View>(R.id.containerSessions).visibility == View.VISIBLE }

        assertEquals(app.getString(R.string.stand_state_charging), activity.text(R.id.sessionState))
        // Requires energy, a dash, then a price with two decimals in one currency, such as "12.5
        // kWh - 45,00 Kč". The first argument puts the actual text in the failure message.
        assertTrue(activity.text(R.id.sessionAdditionalInfo), Regex("[\\d.,]+ kWh - \\d+[.,]\\d\\d Kč").matches(activity.text(R.id.sessionAdditionalInfo)))
        activity.findViewById<View>(R.id.containerSessions).performClick()
        assertNotNull(started(activity, ChargeControlActivity::class.java))
    }

    @Test
    fun theDrawerFollowsTheRoleAndLogOutRestartsSignedOutWithoutTheChargerWifi() {
        val wifi = app.getSystemService(android.net.wifi.WifiManager::class.java)
        // WifiManager keeps SSIDs wrapped in double quotes, so the network name is matched with
        // its quotes.
        fun chargerWifi() = wifi.configuredNetworks.orEmpty().count { it.SSID == "\"polyfazer\"" }
        val guest = startMap()
        assertEquals(0, chargerWifi())
        val menu = guest.findViewById<com.google.android.material.navigation.NavigationView>(R.id.navigationView).menu
        assertFalse(menu.findItem(R.id.profileButton).isVisible)
        assertTrue(menu.findItem(R.id.loginButton).isVisible)
        assertFalse(menu.findItem(R.id.logoutButton).isVisible)

        TestSupport.signIn()
        val activity = startMap()
        assertEquals(1, chargerWifi())
        val drawer = activity.findViewById<com.google.android.material.navigation.NavigationView>(R.id.navigationView).menu
        assertTrue(drawer.findItem(R.id.profileButton).isVisible)
        assertFalse(drawer.findItem(R.id.loginButton).isVisible)
        // performIdentifierAction runs the drawer's item handler as a tap would.
        drawer.performIdentifierAction(R.id.vehiclesButton, 0)
        assertNotNull(started(activity, com.syvarex.android.polyfazer.vehicle.VehicleListActivity::class.java))

        // Logging out must finish this activity and start a fresh map in a cleared task, with no
        // token, a guest user and the charger network removed.
        drawer.performIdentifierAction(R.id.logoutButton, 0)
        assertTrue(activity.isFinishing)
        val restart = started(activity, MainMapActivity::class.java)!!
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertNull(app.apiService.token)
        assertTrue(app.mainUser.isGuest)
        assertEquals(0, chargerWifi())
    }

    @Test
    fun aTemporaryUsersDrawerKeepsOnlyTheGuestItems() {
        // directSignUp creates a temporary account, whose credentials are then used to sign in.
        val credentials = synchronized(backend) { backend.directSignUp("en") }
        TestSupport.signIn(credentials["email"].asString, credentials["password"].asString)
        val activity = startMap()
        val menu = activity.findViewById<com.google.android.material.navigation.NavigationView>(R.id.navigationView).menu
        assertFalse(menu.findItem(R.id.profileButton).isVisible)
        assertFalse(menu.findItem(R.id.chargeHistoryButton).isVisible)
    }

    @Test
    fun aScannedStationCodeOpensItsConnectors() {
        // Camera permission is granted before the tap, and the test expects the scanner to be
        // started for a result.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = startMap()
        activity.findViewById<View>(R.id.qrButton).performClick()
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.syvarex.android.polyfazer.utils.QRScannerActivity", scan.intent.component!!.className)

        // The scanned text is fed back under the ZXing result key, as if it came from the scanner
        // activity.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "QR-CZ-PRG-01"))
        val selection = started(activity, ConnectorSelectionActivity::class.java)!!
        assertEquals("QR-CZ-PRG-01", selection.getStringExtra("extra_qr_code"))
    }

    /**
     * Builds a mock NDEF tag. With mime false it holds a text record tagged "en", and with mime
     * true a text/plain MIME record of the raw bytes. The bundle keys are the ones
     * android.nfc.tech.Ndef reads its cached message and attributes from. The intent type is
     * text/plain in both cases.
     */
    private fun nfcIntent(text: String, mime: Boolean = false): Intent {
        val message = NdefMessage(if (mime) NdefRecord.createMime("text/plain", text.toByteArray()) else NdefRecord.createTextRecord("en", text))
        val extras = Bundle().apply { putParcelable("ndefmsg", message); putInt("ndefmaxlength", 256); putInt("ndefcardstate", 1); putInt("ndeftype", 1) }
        val tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(TagTechnology.NDEF), arrayOf(extras), 0L)
        return Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain").putExtra(NfcAdapter.EXTRA_TAG, tag)
    }

    @Test
    fun aStationsNfcTagOpensItsConnectorsAndABadTagShowsItsError() {
        // The NFC hardware flag and the package-manager feature are both switched on before the
        // activity is built.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true)
        val controller = Robolectric.buildActivity(MainMapActivity::class.java).setup()
        val activity = controller.get()

        // A JSON text record with a locationID passes both the physical reference and the location
        // hint to connector selection.
        controller.newIntent(nfcIntent("""{"physical_reference": "CZ-PRG-02", "locationID": 1}"""))
        val selection = started(activity, ConnectorSelectionActivity::class.java)!!
        assertEquals("CZ-PRG-02", selection.getStringExtra("extra_physical_reference"))
        assertEquals(1, selection.getIntExtra("extra_location_id_hint", 0))
        // A MIME record without locationID still yields the physical reference.
        controller.newIntent(nfcIntent("""{"physical_reference": "CZ-PRG-01"}""", mime = true))
        assertEquals("CZ-PRG-01", started(activity, ConnectorSelectionActivity::class.java)!!.getStringExtra("extra_physical_reference"))

        // Text that is not the expected JSON gives the invalid-tag toast and opens no selection
        // screen.
        controller.newIntent(nfcIntent("hello"))
        assertEquals(app.getString(R.string.error_invalid_nfc_tag), TestSupport.toast())
        assertNull(started(activity, ConnectorSelectionActivity::class.java))
    }

    @Test
    fun criticalNoticesShowOnceTheDismissableOnlyWhenTickedAndThePermanentFiveMinutesLater() {
        val map = startMap()
        var intent: Intent? = null
        // Waits for the first notice screen, keeping its intent for the loop below.
        waitUntil { started(map, CriticalNotificationActivity::class.java)?.also { intent = it } != null }

        val shown = mutableListOf<String>()
        // Each notice is built from the intent the previous one started. The checkbox is ticked
        // whenever it is visible, and the loop ends when Next starts no further notice.
        while (true) {
            val notice = Robolectric.buildActivity(CriticalNotificationActivity::class.java, intent).setup().get()
            shown += notice.text(R.id.text)
            val checkBox = notice.findViewById<android.widget.CheckBox>(R.id.checkBox)
            if (checkBox.visibility == View.VISIBLE) checkBox.isChecked = true
            notice.findViewById<View>(R.id.buttonNext).performClick()
            intent = started(notice, CriticalNotificationActivity::class.java) ?: break
        }
        assertEquals(3, shown.size)
        assertTrue(shown[0].startsWith("Welcome!"))

        val again = startMap()
        val notices = androidx.lifecycle.ViewModelProvider(again).get(MainMapActivity.MapViewModel::class.java).criticalNotificationsRequest
        // The wait for a successful request makes sure that no notice starting below means none
        // was due, not that the request had not finished yet.
        waitUntil { notices.data.value is com.syvarex.android.polyfazer.net.livedata.Result.Success }
        assertNull(started(again, CriticalNotificationActivity::class.java))

        val shownAt = app.getSharedPreferences("critical_notifications_preferences", 0)
        // Moves the stored MAINTENANCE time back 360000 ms, six minutes, past the five-minute gap,
        // so that notice is due again on the next start.
        shownAt.edit().putLong("notification_MAINTENANCE", shownAt.getLong("notification_MAINTENANCE", 0) - 6 * 60_000).commit()
        val later = startMap()
        waitUntil { started(later, CriticalNotificationActivity::class.java)?.also { intent = it } != null }
        val notice = Robolectric.buildActivity(CriticalNotificationActivity::class.java, intent).setup().get()
        assertTrue(notice.text(R.id.text).startsWith("Ostrava Station"))
    }

    @Test
    fun theRatingPromptComesOnTheFiftyFirstStart() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // With the count at 49, the next start makes 50 and shows no prompt. The start after it
        // makes 51, and the dialog appears.
        prefs.edit().putInt("rate_app_start_count", 49).commit()
        startMap()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        val activity = startMap()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.rate_request_title), shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val rate = generateSequence { shadowOf(activity).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("market://details?id=com.syvarex.android.polyfazer", rate.dataString)
        // Accepting the prompt opens the store link and hides the prompt for good.
        assertTrue(prefs.getBoolean("rate_app_hidden", false))

        // A device with no app for the store link: OK opens nothing and the map stays.
        prefs.edit().putBoolean("rate_app_hidden", false).putInt("rate_app_start_count", 50).commit()
        val noStore = startMap()
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves, so OK has no store app to open.
        shadowOf(app).checkActivities(true)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(noStore.isFinishing)
    }

    @Test
    fun aTemporaryUserStartsInTheirChargeOrItsSummary() {
        val credentials = synchronized(backend) { backend.directSignUp("en") }
        TestSupport.signIn(credentials["email"].asString, credentials["password"].asString)
        val user = synchronized(backend) { backend.users.values.first { it.email == credentials["email"].asString } }
        // Whether this user has a running charge decides which screen the map sends them to.
        synchronized(backend) { backend.start(user, 511, null, null, null) }

        val charging = startMap()
        // For a temporary user, the map finishes itself once it has handed over to the charge
        // screen.
        waitUntil { charging.isFinishing }
        assertNotNull(started(charging, ChargeControlActivity::class.java))

        // After the charge stops, the same start leads to the completed-charge summary instead.
        synchronized(backend) { backend.stop(user, 511, reservation = false) }
        val done = startMap()
        waitUntil { done.isFinishing }
        assertNotNull(started(done, TemporaryChargingCompletedActivity::class.java))
    }
}
