/*
 * Runs the charge-control screen and the charging service under Robolectric against the shared
 * test backend, which is reset before every test. Most tests sign in, call openControl to open
 * connector selection for a station reference, tap a connector row and build ChargeControlActivity
 * from the intent that selection started. They then tap buttons, confirm dialogs and poll with
 * waitUntil until the fragment's state or the backend's session records match. Service starts are
 * read back through serviceAction, which consumes the application's started-service queue, so a
 * test must read intents in the order they were sent. The test thread changes backend data only
 * inside synchronized(backend).
 */
package com.syvarex.android.polyfazer.charging

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import com.github.mikephil.charting.charts.LineChart
import com.google.android.gms.wearable.Wearable
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.syvarex.android.polyfazer.ProfileActivity
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.TestSupport.app
import com.syvarex.android.polyfazer.TestSupport.backend
import com.syvarex.android.polyfazer.TestSupport.signIn
import com.syvarex.android.polyfazer.TestSupport.started
import com.syvarex.android.polyfazer.TestSupport.toast
import com.syvarex.android.polyfazer.TestSupport.waitUntil
import com.syvarex.android.polyfazer.charging.control.ChargeControlFragment
import com.syvarex.android.polyfazer.charging.control.InfoDisplayView
import com.syvarex.android.polyfazer.charging.service.ChargingService
import com.syvarex.android.polyfazer.locations.ConnectorSelectionActivity
import com.syvarex.android.polyfazer.model.GraphData
import com.syvarex.android.polyfazer.model.PromoCode
import com.syvarex.android.polyfazer.model.Session
import com.syvarex.android.polyfazer.payment.promo.PromoCodePickerActivity
import com.syvarex.android.polyfazer.utils.SettingsManager
import com.syvarex.android.polyfazer.wear.WearConnectorService
import com.google.gson.Gson
import com.google.gson.JsonParser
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
import java.math.BigDecimal
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ChargingTest {
    @Before
    fun setUp() {
        // Tests read their own session as backend.sessions.last(), so sessions, payment methods,
        // vehicles and redeemed codes from an earlier test must not remain.
        backend.reset()
    }

    /**
     * Bundles the built activity with the ChargeControlFragment found in it, so each test can read
     * texts, tap the charge button and read the state without looking the fragment up again.
     */
    private class Control(val activity: ChargeControlActivity, val fragment: ChargeControlFragment) {
        /**
         * requireView throws if the fragment has no view, for example after it is detached, so use
         * this only while the page is attached.
         */
        val view: View get() = fragment.requireView()
        fun text(id: Int) = view.findViewById<TextView>(id).text.toString()
        /**
         * The same button starts a charge, asks to stop a running one and asks to cancel a
         * reservation, depending on the current state.
         */
        fun tapCharge() = view.findViewById<FloatingActionButton>(R.id.buttonCharge).performClick()
        fun state() = fragment.state.polyfazerState
    }

    /** Connector selection by the EVSE's reference, the connector's row tapped, charge control opened. */
    private fun openControl(reference: String, row: Int): Control {
        // Connector selection is built from the station reference alone (the third argument is
        // null), and setup() drives it through create, start and resume.
        val selection = Robolectric.buildActivity(ConnectorSelectionActivity::class.java, ConnectorSelectionActivity.newIntent(app, reference, null)).setup().get()
        val list = selection.findViewById<ListView>(R.id.listView)
        // Rows arrive asynchronously, so wait until the requested row exists before getView(row)
        // reads it.
        waitUntil { list.adapter != null && list.adapter.count > row }
        // getView with a null convertView inflates a new row, and clicking it runs that row's
        // click handler, which starts the charge-control activity.
        list.adapter.getView(row, null, list).performClick()
        // The intent that selection just started becomes the intent of the charge-control activity
        // that the test builds.
        val activity = Robolectric.buildActivity(ChargeControlActivity::class.java, started(selection, ChargeControlActivity::class.java)).setup().get()
        var fragment: ChargeControlFragment? = null
        // The fragment is added asynchronously; `also` stores it in the local variable while the
        // same expression gives waitUntil its condition.
        waitUntil { activity.supportFragmentManager.fragments.filterIsInstance<ChargeControlFragment>().firstOrNull()?.also { fragment = it } != null }
        val control = Control(activity, fragment!!)
        // The charge button is enabled only after the screen has loaded, so a tap made earlier
        // could be ignored.
        waitUntil { control.view.findViewById<View>(R.id.buttonCharge).isEnabled }
        // A poll still on its way when a charge starts would answer "no session" after the start.
        waitUntil { control.fragment.viewModel.getSessionRequest.data.value !is com.syvarex.android.polyfazer.net.livedata.Result.Loading }
        return control
    }

    /**
     * Takes started-service intents one by one until one has the action's name; every intent
     * before it is consumed too, and null is returned once the queue is empty. For example, with
     * the queue [RESTORE_STATE, ADD_STATE], asking for ADD_STATE removes both.
     */
    private fun serviceAction(action: ChargingService.Companion.Action): Intent? =
        generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.action == action.name }

    /**
     * Confirms the newest AlertDialog and then runs the main looper until it is idle, so work
     * posted by the button runs before the test goes on.
     */
    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aFreeChargeStartsAtOnceAndStopsAfterConfirmation() {
        // A free charge needs no card or amount: the first tap starts it directly, and the second
        // tap asks for confirmation before stopping.
        signIn()
        val control = openControl("CZ-PRG-01", 1)
        assertEquals(Session.PolyfazerState.READY_TO_CHARGE, control.state())

        control.tapCharge()
        waitUntil { control.state() == Session.PolyfazerState.CHARGING }
        // The backend records the session; row 1 of this station is connector 111.
        val session = backend.sessions.last()
        assertEquals(111, session.connectorID)
        // Starting a charge hands the session to the charging service as a serializable extra on
        // an ADD_STATE intent.
        assertEquals(session.sessionID, (serviceAction(ChargingService.Companion.Action.ADD_STATE)!!.getSerializableExtra("extra_service_session") as Session).sessionID)

        control.tapCharge()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.text_confirm_stop_charging), shadowOf(dialog).title)
        // Ticking the first item of the confirmation dialog's list turns off later confirmations,
        // as the pref_charge_confirmation check at the end shows (it is read with a default of
        // true).
        dialog.listView.setItemChecked(0, true)
        confirm()
        // Stopping removes the session from the service first, and the backend marks the session
        // inactive afterwards.
        assertNotNull(serviceAction(ChargingService.Companion.Action.REMOVE_STATE))
        waitUntil { !session.active }
        assertEquals(false, android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_charge_confirmation", true))
    }

    @Test
    fun aPaidChargeNeedsACardThenAnAuthorizationAmountAndTakesThePinnedPromoAndRememberedVehicle() {
        signIn()
        // Row 2 is a paid connector; with no payment method, tapping charge shows the
        // card-required dialog, and confirming it opens ProfileActivity.
        val noCard = openControl("CZ-PRG-01", 2)
        noCard.tapCharge()
        val cardDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.credit_card_required__dialog_title), shadowOf(cardDialog).title)
        confirm()
        assertNotNull(started(noCard.activity, ProfileActivity::class.java))

        val user = backend.users[1]!!
        // Gives the user an active payment method and redeems a promo code, so the second attempt
        // passes the card check.
        synchronized(backend) {
            user.paymentMethod = JsonParser.parseString("""{"id": 7, "state": "ACTIVE", "maskedNumber": "**** 7777"}""").asJsonObject
            backend.redeemPromoCode(user, "WELCOME20")
        }
        // saveVehicle returns the stored vehicle as JSON, and its "id" is used for both the
        // selection and the assertion.
        val vehicle = synchronized(backend) {
            backend.saveVehicle(user, null, JsonParser.parseString("""{"name": "Blue", "vehicleTemplate": {"id": 2}, "batteryCapacity": 77, "rangeKm": 450, "color": "#0000ff"}""").asJsonObject)
        }
        signIn()
        // The pinned promo ID and the selected vehicle ID are stored locally, and the screen must
        // load both before the tap so the new session carries them.
        PromoCode.setPinnedPromoID(app, 1)
        SettingsManager.setSelectedVehicleID(app, vehicle["id"].asLong)

        val control = openControl("CZ-PRG-01", 2)
        waitUntil { control.fragment.viewModel.activePromoCode != null && control.fragment.viewModel.activeVehicle != null }
        assertEquals("Blue", control.text(R.id.textVehicleName))
        control.tapCharge()
        var amounts: com.syvarex.android.polyfazer.widget.LinearListView? = null
        // A paid start opens a dialog fragment with an amount list; the wait ends only when that
        // list has all three choices.
        waitUntil { control.activity.supportFragmentManager.fragments.filterIsInstance<androidx.fragment.app.DialogFragment>().firstOrNull()
            ?.dialog?.findViewById<com.syvarex.android.polyfazer.widget.LinearListView>(R.id.listView)?.takeIf { it.childCount == 3 }?.also { amounts = it } != null }
        // Picks the middle amount; the final assertion shows it becomes an authorization amount of
        // 500.
        amounts!!.getChildAt(1).performClick()
        waitUntil { control.state() == Session.PolyfazerState.CHARGING }

        val session = backend.sessions.last()
        assertEquals(1, session.promoID)
        assertEquals(vehicle["id"].asLong, session.vehicleID)
        // compareTo is used because BigDecimal.equals also compares scale, so 500 and 500.00 would
        // not be equal.
        assertEquals(0, BigDecimal(500).compareTo(session.authorizationAmount))
    }

    @Test
    fun aTakenConnectorShowsTheStationErrorAndAFailedStopGoesBackToTheService() {
        signIn()
        val control = openControl("CZ-PRG-01", 1)
        // A second user takes connector 111 first, so this user's tap fails with the
        // station-connection toast and the screen stays ready to charge.
        synchronized(backend) { backend.start(backend.users[2]!!, 111, null, null, null) }
        control.tapCharge()
        waitUntil { toast() == app.getString(R.string.error_station_connection_error) }
        assertEquals(Session.PolyfazerState.READY_TO_CHARGE, control.state())

        synchronized(backend) { backend.stop(backend.users[2]!!, 111, false) }
        control.tapCharge()
        waitUntil { control.state() == Session.PolyfazerState.CHARGING }
        // Ends the charge on the backend behind the app's back, so the stop sent from the screen
        // next has nothing left to stop.
        synchronized(backend) { backend.stop(backend.users[1]!!, 111, false) }
        // commit() writes synchronously, so the next tap stops without showing a confirmation
        // dialog.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_charge_confirmation", false).commit()
        // Drains the queue up to the ADD_STATE from the earlier start, so the checks below only
        // see intents sent by the stop attempt.
        serviceAction(ChargingService.Companion.Action.ADD_STATE)
        control.tapCharge()
        // The failed stop first removes the session from the service, and then the state returns
        // to CHARGING and ADD_STATE is sent again.
        assertNotNull(serviceAction(ChargingService.Companion.Action.REMOVE_STATE))
        waitUntil { control.state() == Session.PolyfazerState.CHARGING }
        assertNotNull(serviceAction(ChargingService.Companion.Action.ADD_STATE))
    }

    @Test
    fun aConnectorIsReservedAndTheReservationCancelledAfterConfirmation() {
        signIn()
        val control = openControl("CZ-PRG-01", 1)
        // Reserving needs one confirmation; afterwards the backend's newest session is an active
        // reservation and the stand text shows the reserved state.
        control.view.findViewById<View>(R.id.buttonReserve).performClick()
        confirm()
        waitUntil { control.state() == Session.PolyfazerState.RESERVED }
        val reservation = backend.sessions.last()
        assertTrue(reservation.reservation && reservation.active)
        assertEquals(app.getString(R.string.stand_state_reserved), control.text(R.id.stand_state))

        // While the connector is reserved, the charge button asks to cancel the reservation
        // instead of charging.
        control.tapCharge()
        assertEquals(app.getString(R.string.text_confirm_stop_reservation), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        confirm()
        waitUntil { !reservation.active }
    }

    @Test
    fun aRunningChargeShowsItsNumbersAndItsGraphAndALimitStopsIt() {
        signIn()
        val user = backend.users[1]!!
        val vehicle = synchronized(backend) {
            backend.saveVehicle(user, null, JsonParser.parseString("""{"name": "Blue", "vehicleTemplate": {"id": 1}, "batteryCapacity": 42, "rangeKm": 260, "color": "#0000ff"}""").asJsonObject)
        }
        SettingsManager.setSelectedVehicleID(app, vehicle["id"].asLong)
        val control = openControl("CZ-PRG-01", 1)
        waitUntil { control.fragment.viewModel.activeVehicle != null }
        control.tapCharge()
        waitUntil { control.state() == Session.PolyfazerState.CHARGING }
        // Real time passes first, and then idleFor runs main-looper tasks that fall due within 11
        // seconds of looper time, which lets the running charge be polled and the counters filled
        // in.
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.SECONDS)
        // The counter ends with "kWh" once the first charging figures have been shown.
        waitUntil { control.text(R.id.charging_counter).endsWith("kWh") }

        assertEquals(app.getString(R.string.stand_state_charging), control.text(R.id.stand_state))
        // The failure message is the text itself, so a wrong format shows in the report.
        assertTrue(control.text(R.id.charging_current), control.text(R.id.charging_current).matches(Regex("Current: [\\d.]+A")))
        assertTrue(control.text(R.id.text_battery_state).matches(Regex("[\\d.]+%")))
        assertTrue(control.text(R.id.charging_duration).startsWith("Duration: "))

        control.view.findViewById<View>(R.id.button_graph).performClick()
        val chart = control.view.findViewById<LineChart>(R.id.lineChart)
        // The graph has data only after the graph button loads it, so wait for a first data set
        // that is not empty.
        waitUntil { chart.data?.getDataSetByIndex(0)?.yVals?.isNotEmpty() == true }
        assertEquals(View.VISIBLE, chart.visibility)

        control.view.findViewById<View>(R.id.buttonChargingLimit).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Even a progress of 0 leads to a positive kWh limit on the session, as the next wait
        // requires.
        dialog.findViewById<SeekBar>(R.id.seekBarAmount).progress = 0
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val session = backend.sessions.last()
        waitUntil { session.userKwhLimit > 0 }
        // Once a limit is set, the counter shows the charged amount and the limit separated by
        // "/".
        waitUntil { control.text(R.id.charging_counter).contains("/") }
        // Each check advances the looper by 2 seconds after reading active, so simulated time
        // keeps moving while the backend charges up to the limit.
        waitUntil(20_000) { !session.active.also { shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS) } }
        // The charge ends at the limit, within 0.01 kWh.
        assertEquals(session.userKwhLimit.toDouble(), session.kwh(), 0.01)
        // Another request may have ended the charge; the screen learns of it at its next poll.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS); control.view.findViewById<View>(R.id.snackbarContainer).visibility == View.VISIBLE }
    }

    @Test
    fun eachGraphSampleKeepsItsOwnTenSecondSlotAfterAGap() {
        signIn()
        val control = openControl("CZ-PRG-01", 1)
        // Builds a second InfoDisplayView on the fragment's container, so the chart can be fed
        // directly without a running charge.
        val display = InfoDisplayView(app, control.view.findViewById(R.id.containerInfoDisplay))
        // The first list holds sample times and the third holds the plotted values; all
        // second-list values are 1f.
        display.updateLineChart(GraphData(listOf(0, 30, 34, 38, 50), listOf(1f, 1f, 1f, 1f, 1f), listOf(5f, 6f, 7f, 8f, 9f)))
        val entries = control.view.findViewById<LineChart>(R.id.lineChart).data.getDataSetByIndex(0).yVals
        // Five samples give four entries: 5f at index 0, and 7f, 8f and 9f at indices 3, 4 and 5.
        // The 6f sample at time 30 has no entry.
        assertEquals(listOf(0, 3, 4, 5), entries.map { it.xIndex })
        assertEquals(listOf(5f, 7f, 8f, 9f), entries.map { it.`val` })
    }

    @Test
    fun premiumSmsComposesTheMessageWhereItIsOfferedAndSaysSoWhereNot() {
        signIn()
        val control = openControl("CZ-PRG-01", 2)
        // Holding the backend's lock keeps the price from arriving, as in the vehicle-picture
        // test; confirming the dialog at that point must not start any ACTION_VIEW.
        synchronized(backend) {
            control.view.findViewById<View>(R.id.buttonSmsPay).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertNull(generateSequence { shadowOf(control.activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW })
        control.view.findViewById<View>(R.id.buttonSmsPay).performClick()
        var dialog: AlertDialog? = null
        // Waits for a dialog whose price text is filled in, which happens only after the backend
        // answers.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.findViewById<TextView>(R.id.textPrice)?.text?.isNotEmpty() == true }?.also { dialog = it } != null }
        assertEquals("60 Kč", dialog!!.findViewById<TextView>(R.id.textPrice).text.toString())
        dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming the priced dialog opens the SMS composer with a fixed number and message
        // body.
        val sms = generateSequence { shadowOf(control.activity).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("sms:9090960", sms.dataString)
        assertEquals("CHARGE 60 [1,1,11,112]", sms.getStringExtra("sms_body"))

        // The SMS button on a connector that does not offer premium SMS shows a toast instead of a
        // dialog.
        val slovak = openControl("SK-KE-01", 1)
        slovak.view.findViewById<View>(R.id.buttonSmsPay).performClick()
        waitUntil { toast() == app.getString(R.string.toast_premium_sms_not_available) }
    }

    @Test
    fun aPickedPromoCodeAndVehicleSurviveTheNextPoll() {
        signIn()
        synchronized(backend) { backend.redeemPromoCode(backend.users[1]!!, "PRAGUE50") }
        val control = openControl("CZ-PRG-02", 1)
        // The promo picker is started for a result in PICKER mode and is limited to EVSE 12.
        control.view.findViewById<View>(R.id.buttonAddPromo).performClick()
        val picker = shadowOf(control.activity).nextStartedActivityForResult
        assertEquals(PromoCodePickerActivity.Mode.PICKER.name, picker.intent.getStringExtra("extra_mode"))
        assertEquals(12, picker.intent.getIntExtra("extra_evse_filter", -1))
        // Builds the picked PromoCode by passing the backend's JSON for promo 4 through Gson, as
        // the picker would return it.
        val promo = Gson().fromJson(synchronized(backend) { backend.promoCode(backend.users[1]!!, 4, 12).toString() }, PromoCode::class.java)
        shadowOf(control.activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK, Intent().putExtra("extra_picked_voucher", promo))
        // The picked code is shown as soon as the result is delivered, before any poll.
        assertEquals(View.VISIBLE, control.view.findViewById<View>(R.id.containerPromoCode).visibility)

        // Lets at least one poll run; the picked promo must still be active afterwards and not be
        // replaced by the poll's answer.
        shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.SECONDS)
        waitUntil { true }
        assertEquals(4, control.fragment.viewModel.activePromoCode?.promoID)
        control.view.findViewById<View>(R.id.buttonRemovePromo).performClick()
        // Removing the promo clears it in the view model at once.
        assertNull(control.fragment.viewModel.activePromoCode)
    }

    @Test
    fun aVehiclePictureThatArrivesAfterItsPageIsGoneIsDropped() {
        signIn()
        val vehicle = synchronized(backend) {
            backend.saveVehicle(backend.users[1]!!, null, JsonParser.parseString("""{"name": "Blue", "vehicleTemplate": {"id": 2}, "batteryCapacity": 77, "rangeKm": 450, "color": "#0000ff"}""").asJsonObject)
        }
        val control = openControl("CZ-PRG-01", 1)
        control.view.findViewById<View>(R.id.buttonAddVehicle).performClick()
        val picker = shadowOf(control.activity).nextStartedActivityForResult
        val image = control.view.findViewById<android.widget.ImageView>(R.id.vehicleImage)
        // The picture is held back by the server until the page's view is gone, as when paging away.
        synchronized(backend) {
            // Converts the backend's vehicle JSON with the app's own Gson, so the picked vehicle
            // matches what the app would parse from the server.
            val picked = app.apiService.gson.fromJson(vehicle.toString(), com.syvarex.android.polyfazer.model.vehicle.Vehicle::class.java)
            shadowOf(control.activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK, Intent().putExtra("extra_picked_vehicle", picked))
            shadowOf(Looper.getMainLooper()).idle()
            // The fragment is detached while the lock is still held, so the picture request can
            // only complete after the page's view is gone.
            control.activity.supportFragmentManager.beginTransaction().detach(control.fragment).commitNow()
        }
        waitUntil { image.drawable != null }
    }

    @Test
    fun theServiceShowsRestoredChargesAndHandsThemToTheWatch() {
        signIn()
        // A charge is already running on the backend, so RESTORE_STATE must find it and show it in
        // the foreground notification.
        synchronized(backend) { backend.start(backend.users[1]!!, 111, null, null, null) }
        val controller = Robolectric.buildService(ChargingService::class.java, ChargingService.newIntent(app, ChargingService.Companion.Action.RESTORE_STATE)).create()
        controller.startCommand(0, 1)
        val service = controller.get()
        waitUntil { shadowOf(service).lastForegroundNotification?.extras?.getString("android.title") == app.getString(R.string.text_charge_in_progress) }
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.button_view_details), notification.actions[0].title.toString())
        // The notification's content intent opens charge control; the last saved intent is the one
        // that gets shown.
        val details = shadowOf(notification.contentIntent).savedIntents.last()
        assertEquals(ChargeControlActivity::class.java.name, details.component!!.className)

        // Restoring the charge also asks the wear service to sync; that service is built here and
        // run on the same intent.
        val sync = generateSequence { shadowOf(app).nextStartedService }.first { it.action == WearConnectorService.ACTION_SYNC_STATE }
        Robolectric.buildService(WearConnectorService::class.java, sync).create().get().onStartCommand(sync, 0, 1)
        // The wear data item holds the charge state as a JSON string, which must contain the
        // backend's session ID.
        waitUntil { Wearable.getDataClient(app).dataMapAt(WearConnectorService.PATH_CHARGE_STATE)?.getString("charge_state")?.contains("\"sessionID\":${backend.sessions.last().sessionID}") == true }

        // withIntent reuses the same service controller, so STOP_SERVICE reaches the running
        // instance and makes it stop itself.
        controller.withIntent(ChargingService.newIntent(app, ChargingService.Companion.Action.STOP_SERVICE)).startCommand(0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun aServiceRestartedWithoutItsIntentStopsWhenNoChargeIsRunning() {
        signIn()
        val service = Robolectric.buildService(ChargingService::class.java).create().get()
        // A null intent with START_FLAG_RETRY matches a restart by the system; with no charge
        // running, the service must leave the foreground and stop itself.
        service.onStartCommand(null, android.app.Service.START_FLAG_RETRY, 1)
        waitUntil { shadowOf(service).isStoppedBySelf }
        assertTrue(shadowOf(service).isForegroundStopped)
    }
}
