/*
 * Covers the station list, filter, detail, description, problem report and connector selection
 * screens against the backend's fixed station data, which is reset before each test. Each test
 * builds an activity from its newIntent, waits with waitUntil for content that loads
 * asynchronously, and reads rows, texts and started intents. Sort type and filter are saved in
 * preferences before a screen is built, and some tests write them first so the new screen starts
 * from them. The two rows helpers turn a list into strings, so whole lists can be compared with
 * one assertEquals.
 */
package com.syvarex.android.polyfazer.locations

import android.app.Activity
import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import com.google.gson.Gson
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.TestSupport.app
import com.syvarex.android.polyfazer.TestSupport.backend
import com.syvarex.android.polyfazer.TestSupport.grantLocation
import com.syvarex.android.polyfazer.TestSupport.signIn
import com.syvarex.android.polyfazer.TestSupport.started
import com.syvarex.android.polyfazer.TestSupport.text
import com.syvarex.android.polyfazer.TestSupport.toast
import com.syvarex.android.polyfazer.TestSupport.waitUntil
import com.syvarex.android.polyfazer.charging.ChargeControlActivity
import com.syvarex.android.polyfazer.fcm.chat.ContactDriverActivity
import com.syvarex.android.polyfazer.login.LoginActivity
import com.syvarex.android.polyfazer.model.OpeningHourException
import com.syvarex.android.polyfazer.model.location.Location
import com.syvarex.android.polyfazer.model.location.LocationFilter
import com.syvarex.android.polyfazer.model.location.LocationState
import com.syvarex.android.polyfazer.widget.LinearListView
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class StationsTest {
    @Before
    fun setUp() {
        backend.reset()
    }

    /**
     * Reads the backend's station JSON under its lock and parses it with Gson into the model that
     * screens take as an intent argument.
     */
    private fun location(id: Int): Location = Gson().fromJson(synchronized(backend) { backend.location(id).toString() }, Location::class.java)

    /** The rows of the station list: names, and "#" for a header. */
    private fun rows(list: ListView) = (0 until list.adapter.count).map {
        // View type 1 marks a header row; any other row's item must be a LocationState, or the
        // cast fails.
        if (list.adapter.getItemViewType(it) == 1) "#" else (list.adapter.getItem(it) as LocationState).name
    }

    private fun openList(): Pair<Activity, ListView> {
        val activity = Robolectric.buildActivity(LocationListActivity::class.java, LocationListActivity.newIntent(app)).setup().get()
        val list = activity.findViewById<ListView>(R.id.listView)
        // The list is loaded asynchronously; an empty count means the data has not arrived yet.
        waitUntil { list.adapter.count > 0 }
        return activity to list
    }

    private fun saveSort(sortType: String) =
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("station_list_sort_type", sortType).commit()

    @Test
    fun theListComesInNameOrderSortsByDistanceWithHeadersAndKeepsTheSortWhileSearching() {
        saveSort("NAME_ASCENDING")
        grantLocation(50.0870, 14.4210)
        val (activity, list) = openList()
        // With name sort, the stations come in alphabetical order and there are no headers.
        assertEquals(listOf("Bratislava Mall", "Brno Exhibition Centre", "Kosice Park", "Ostrava Station", "Prague Central Garage"), rows(list))

        shadowOf(activity).clickMenuItem(R.id.action_sort_by_distance)
        // Distance sort adds header rows: one group before the nearest station and one before the
        // other four, ordered by distance from the granted location.
        assertEquals(listOf("#", "Prague Central Garage", "#", "Brno Exhibition Centre", "Ostrava Station", "Bratislava Mall", "Kosice Park"), rows(list))

        val search = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView
        // "sk-" matches neither station name, yet it keeps the two stations in Slovakia, so the
        // search also looks at other fields; the header and the distance sort stay in place.
        search.setQuery("sk-", false)
        assertEquals(listOf("#", "Bratislava Mall", "Kosice Park"), rows(list))
        search.setQuery("prague", false)
        assertEquals(listOf("#", "Prague Central Garage"), rows(list))
    }

    @Test
    fun theListOpensInTheSavedDistanceOrderWithItsHeaders() {
        saveSort("DISTANCE_ASCENDING")
        grantLocation(49.1885, 16.5800)
        val (_, list) = openList()
        // The distance order can only be applied once the location is known, so wait for the first
        // row to become a header.
        waitUntil { rows(list).first() == "#" }
        assertEquals(listOf("#", "Brno Exhibition Centre", "#", "Bratislava Mall", "Ostrava Station", "Prague Central Garage", "Kosice Park"), rows(list))
    }

    @Test
    fun theFilterIsSavedOnOkAndAppliedToTheListResetAndCancelLeaveItAlone() {
        // Opened with true, the filter shows the external-stations switch; the plain intent used
        // later hides it.
        val filter = Robolectric.buildActivity(LocationFilterActivity::class.java, LocationFilterActivity.newIntent(app, true)).setup().get()
        val countries = filter.findViewById<LinearListView>(R.id.listCountries)
        waitUntil { countries.childCount == 2 }
        assertEquals(View.VISIBLE, filter.findViewById<View>(R.id.container_external_switch).visibility)
        // With no power limit set, the slider shows the "any distance" text.
        assertEquals(app.getString(R.string.filter_any_distance), filter.findViewById<View>(R.id.filterMinPower).findViewById<TextView>(R.id.slider_text).text.toString())

        filter.findViewById<View>(R.id.filterOnlyAvailable).findViewById<SwitchCompat>(R.id.switch_button).isChecked = true
        (0 until countries.childCount).map { countries.getChildAt(it) as CheckBox }.first { it.text == "Slovakia" }.isChecked = false
        filter.findViewById<Button>(R.id.buttonOk).performClick()
        // OK returns RESULT_OK and saves the filter: the only-available switch is stored as
        // isShowOnlyOpen, and the unchecked country leaves only "CZE".
        assertEquals(Activity.RESULT_OK, shadowOf(filter).resultCode)
        val saved = LocationFilter.load(app)
        assertTrue(saved.isShowOnlyOpen)
        assertEquals(listOf("CZE"), saved.countries)
        // A new list applies the saved filter, and only one open Czech station remains.
        assertEquals(listOf("Prague Central Garage"), rows(openList().second))

        val fromList = Robolectric.buildActivity(LocationFilterActivity::class.java, Intent(app, LocationFilterActivity::class.java)).setup().get()
        assertEquals(View.GONE, fromList.findViewById<View>(R.id.container_external_switch).visibility)
        fromList.findViewById<Button>(R.id.buttonReset).performClick()
        // Reset clears the switch on screen, but Cancel returns RESULT_CANCELED and the saved
        // filter keeps its open-only setting.
        assertFalse(fromList.findViewById<View>(R.id.filterOnlyAvailable).findViewById<SwitchCompat>(R.id.switch_button).isChecked)
        fromList.findViewById<Button>(R.id.buttonCancel).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fromList).resultCode)
        assertTrue(LocationFilter.load(app).isShowOnlyOpen)
    }

    private fun openDetail(id: Int): Activity {
        val activity = Robolectric.buildActivity(LocationDetailActivity::class.java, LocationDetailActivity.newIntent(app, id)).setup().get()
        // The title is filled in asynchronously, so an empty title means the detail has not loaded
        // yet.
        waitUntil { activity.text(R.id.titleText).isNotEmpty() }
        return activity
    }

    @Test
    fun theDetailShowsAddressOperatorDirectionsHoursWithExceptionsAndTheChargeButton() {
        val activity = openDetail(1)
        assertEquals("Prague Central Garage", activity.text(R.id.titleText))
        assertTrue(activity.text(R.id.address).contains("Wilsonova 300/8"))
        assertEquals("+420 222 000 111", activity.text(R.id.textOperatorPhone))
        // Two direction steps are expected for station 1.
        assertEquals(2, activity.findViewById<LinearListView>(R.id.listViewInstructions).childCount)

        val today = Calendar.getInstance()
        val weekend = today[Calendar.DAY_OF_WEEK] == Calendar.SATURDAY || today[Calendar.DAY_OF_WEEK] == Calendar.SUNDAY
        // The header depends on today's date: the fixture's two exception days come first, then
        // weekend or weekday hours.
        val expected = when {
            today[Calendar.YEAR] == 2026 && today[Calendar.MONTH] == Calendar.DECEMBER && today[Calendar.DAY_OF_MONTH] == 24 -> "Closed"
            today[Calendar.YEAR] == 2026 && today[Calendar.MONTH] == Calendar.DECEMBER && today[Calendar.DAY_OF_MONTH] == 27 -> "10:00 - 16:00"
            weekend -> "08:00 - 20:00"
            else -> "06:00 - 22:00"
        }
        assertEquals(expected, activity.text(R.id.textOpeningHoursHeader).trim())
        // The weekly list starts with Sunday.
        assertEquals("Sunday", activity.findViewById<LinearListView>(R.id.listViewOpeningHours).getChildAt(0).findViewById<TextView>(R.id.week_day).text.toString())
        val exceptions = activity.findViewById<LinearListView>(R.id.listViewOpeningHoursExceptions)
        // The exception list shows a closed day and a day with shortened hours.
        assertEquals(2, exceptions.childCount)
        assertEquals("Closed", exceptions.getChildAt(0).findViewById<TextView>(R.id.opening_hours_text).text.toString())
        assertEquals("10:00 - 16:00", exceptions.getChildAt(1).findViewById<TextView>(R.id.opening_hours_text).text.toString())

        val charge = activity.findViewById<View>(R.id.buttonCharge)
        assertTrue(charge.isEnabled)
        assertEquals("Charge", activity.text(R.id.textChargeButton))
        charge.performClick()
        // For an open station, the enabled charge button starts connector selection.
        assertNotNull(started(activity, ConnectorSelectionActivity::class.java))
    }

    @Test
    fun anExceptionIsOpenOnItsDayOnlyWithinItsHours() {
        // The framework's "today" follows the sandbox clock, which is put at this moment.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        // A range covering the whole of today is open, while a range with equal start and end is
        // never open, even at midnight.
        assertTrue(OpeningHourException("00:00:00", "23:59:59", false, false, Date()).isOpen())
        assertFalse(OpeningHourException("00:00:00", "00:00:00", false, false, Date()).isOpen())
        // 86_400_000 ms is one day, so this exception falls on yesterday and is closed today
        // despite full-day hours.
        assertFalse(OpeningHourException("00:00:00", "23:59:59", false, false, Date(System.currentTimeMillis() - 86_400_000)).isOpen())
    }

    @Test
    fun closedBrokenAndBusyStationsSayWhyAndOnlyOpenOnesCharge() {
        val closed = openDetail(2)
        // A closed station shows the reason in textOutOfOrder and disables charging.
        assertEquals(app.getString(R.string.station_status_closed), closed.text(R.id.textOutOfOrder))
        assertFalse(closed.findViewById<View>(R.id.buttonCharge).isEnabled)

        val broken = openDetail(3)
        // Out-of-order and busy both replace the hours header with their status, but only the busy
        // station can still charge.
        assertEquals(app.getString(R.string.station_status_out_of_order), broken.text(R.id.textOpeningHoursHeader))
        assertFalse(broken.findViewById<View>(R.id.buttonCharge).isEnabled)

        val busy = openDetail(4)
        assertEquals(app.getString(R.string.station_status_busy), busy.text(R.id.textOpeningHoursHeader))
        assertTrue(busy.findViewById<View>(R.id.buttonCharge).isEnabled)
    }

    @Test
    fun theDescriptionShowsTextImagesFacilitiesConnectorsAndTariffs() {
        val activity = Robolectric.buildActivity(LocationDescriptionActivity::class.java, LocationDescriptionActivity.newIntent(app, location(1))).setup().get()
        assertEquals("Two chargers in the garage under the main railway station.", activity.text(R.id.textPromoDescription))
        assertEquals("Parking garage", activity.text(R.id.type))
        // Facilities are joined with newlines into one text.
        assertEquals("Café\nWi-Fi\nTrain station", activity.text(R.id.facilities))
        assertEquals(3, activity.findViewById<LinearListView>(R.id.listViewConnectors).childCount)
        // Station 1 has three connectors and three tariff rows, and it shows the variable-pricing
        // note.
        assertEquals(3, activity.findViewById<LinearListView>(R.id.listViewPricing).childCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.variablePricing).visibility)

        val images = activity.findViewById<LinearListView>(R.id.images)
        assertEquals(2, images.childCount)
        images.getChildAt(1).performClick()
        // Tapping the second image opens the viewer on that page: position 1 of 2.
        val viewer = Robolectric.buildActivity(ImageDetailActivity::class.java, started(activity, ImageDetailActivity::class.java)).setup().get()
        val pager = viewer.findViewById<androidx.viewpager.widget.ViewPager>(R.id.pager)
        assertEquals(2, pager.adapter!!.count)
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun aProblemNeedsBothFieldsReachesTheServerAndASecondSendAfterAnErrorReportsOnce() {
        val general = Robolectric.buildActivity(ReportProblemActivity::class.java, ReportProblemActivity.newIntent(app, null)).setup().get()
        // With an empty subject, sending only sets the required-field error on the subject layout.
        shadowOf(general).clickMenuItem(R.id.action_send)
        assertEquals(app.getString(R.string.error_field_required), general.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.textSubjectLayout).error)
        general.findViewById<TextView>(R.id.textSubject).text = "Gate"
        general.findViewById<TextView>(R.id.textPromoDescription).text = "The gate is stuck"
        shadowOf(general).clickMenuItem(R.id.action_send)
        waitUntil { general.isFinishing }
        assertEquals(app.getString(R.string.feedback_thanks_message), toast())
        // The backend keeps each report; exactly one was received, with the subject typed in.
        assertEquals("Gate", backend.problemReports.single()["subject"].asString)

        // Station 99 makes the send fail; the toast count then goes from 1 (the thanks) to 2.
        val unknown = Robolectric.buildActivity(ReportProblemActivity::class.java, ReportProblemActivity.newIntent(app, 99)).setup().get()
        unknown.findViewById<TextView>(R.id.textSubject).text = "Gate"
        unknown.findViewById<TextView>(R.id.textPromoDescription).text = "Stuck"
        shadowOf(unknown).clickMenuItem(R.id.action_send)
        waitUntil { ShadowToast.shownToastCount() == 2 }
        shadowOf(unknown).clickMenuItem(R.id.action_send)
        waitUntil { ShadowToast.shownToastCount() >= 3 }
        waitUntil { true }
        // A second failed send adds exactly one toast, for a total of 3.
        assertEquals(3, ShadowToast.shownToastCount())
    }

    private fun openSelection(intent: Intent): Pair<Activity, ListView> {
        val activity = Robolectric.buildActivity(ConnectorSelectionActivity::class.java, intent).setup().get()
        val list = activity.findViewById<ListView>(R.id.listView)
        // An unknown code finishes the activity instead of filling the list, so either outcome
        // ends the wait.
        waitUntil { list.adapter != null && list.adapter.count > 0 || activity.isFinishing }
        return activity to list
    }

    /** The rows of connector selection: the header text, or the connector's state text. */
    private fun rows(list: ListView, activity: Activity) = (0 until list.adapter.count).map {
        val row = list.adapter.getView(it, null, list)
        // Header rows hold a text_value view; on connector rows that lookup is null, so their
        // outlet state text is used.
        row.findViewById<TextView>(R.id.text_value)?.text?.toString() ?: row.findViewById<TextView>(R.id.textOutletState).text.toString()
    }

    @Test
    fun aGuestChoosesBetweenSigningInAndPayingDirectly() {
        val (activity, list) = openSelection(ConnectorSelectionActivity.newIntent(app, location(1)))
        // Station 1 gives five rows, the headers starting with "CZ-PRG", and every connector row
        // reads "Available".
        assertEquals(5, list.adapter.count)
        assertEquals(listOf("Available"), rows(list, activity).filterNot { it.startsWith("CZ-PRG") }.distinct())

        // Without a signed-in user, tapping a connector shows the account-required dialog, and its
        // neutral button starts LoginActivity for a result.
        list.adapter.getView(1, null, list).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.text_dialog_account_required), shadowOf(dialog).let { (dialog.findViewById<TextView>(android.R.id.message))!!.text.toString() })
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun aSignedInDriverGoesOnToChargeControlWithTheConnectorSelectedOnTheServer() {
        val user = signIn()
        // Given a reference and a number, selection shows three rows; tapping row 1 starts charge
        // control with connector 111 in its session extra.
        val (activity, list) = openSelection(ConnectorSelectionActivity.newIntent(app, "CZ-PRG-01", 1))
        assertEquals(3, list.adapter.count)
        list.adapter.getView(1, null, list).performClick()
        val control = started(activity, ChargeControlActivity::class.java)!!
        assertEquals(111, (control.getSerializableExtra("extra_session") as com.syvarex.android.polyfazer.model.Session).connector!!.connectorID)
        // The backend records the connector as selected by this user asynchronously, after charge
        // control has been started.
        waitUntil { backend.selectedConnectors[111] == user.userID }
    }

    @Test
    fun anotherDriversChargeOffersContactAndAnUnknownCodeIsNoStation() {
        signIn()
        val (activity, list) = openSelection(ConnectorSelectionActivity.newIntent(app, "QR-SK-BA-01"))
        val row = list.adapter.getView(1, null, list)
        // A connector in use by another driver shows the contact-driver text instead of a state,
        // and clicking it opens ContactDriverActivity.
        assertEquals(app.getString(R.string.button_contact_driver), row.findViewById<TextView>(R.id.textOutletState).text.toString())
        row.findViewById<View>(R.id.textOutletState).performClick()
        assertNotNull(started(activity, ContactDriverActivity::class.java))

        val (unknown, _) = openSelection(ConnectorSelectionActivity.newIntent(app, "NO-SUCH-CODE"))
        waitUntil { unknown.isFinishing }
        // An unknown code shows the no-such-station toast and finishes without opening charge
        // control.
        assertEquals(app.getString(R.string.error_no_such_station), toast())
        assertNull(started(unknown, ChargeControlActivity::class.java))
    }
}
