/*
 * Robolectric tests that drive the charge history, power graph, promo code and vehicle screens
 * against the shared TestSupport backend and check what they show and store. Each activity is
 * built and set up through Robolectric and driven by clicks on its views. The intents it starts
 * are taken from its shadow and passed to the next activity it builds, so one screen's output
 * becomes the next one's input. Results are checked on screen, through toasts and in the backend's
 * stored data for users[1]. Every test except the adapter test calls signIn first.
 */
package com.syvarex.android.polyfazer.payment

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import com.github.mikephil.charting.charts.LineChart
import com.google.zxing.client.android.Intents
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.TestSupport.app
import com.syvarex.android.polyfazer.TestSupport.backend
import com.syvarex.android.polyfazer.TestSupport.mountStorage
import com.syvarex.android.polyfazer.TestSupport.signIn
import com.syvarex.android.polyfazer.TestSupport.started
import com.syvarex.android.polyfazer.TestSupport.text
import com.syvarex.android.polyfazer.TestSupport.toast
import com.syvarex.android.polyfazer.TestSupport.waitUntil
import com.syvarex.android.polyfazer.charging.RedeemFreeParkingActivity
import com.syvarex.android.polyfazer.model.Cdr
import com.syvarex.android.polyfazer.model.PromoCode
import com.syvarex.android.polyfazer.model.vehicle.Vehicle
import com.syvarex.android.polyfazer.payment.history.ChargingGraphActivity
import com.syvarex.android.polyfazer.payment.history.SessionHistoryActivity
import com.syvarex.android.polyfazer.payment.promo.PromoCodePickerActivity
import com.syvarex.android.polyfazer.payment.promo.PromoCodesAdapter
import com.syvarex.android.polyfazer.payment.promo.RedeemCodeActivity
import com.syvarex.android.polyfazer.payment.promo.VoucherDescriptionActivity
import com.syvarex.android.polyfazer.utils.SettingsManager
import com.syvarex.android.polyfazer.vehicle.VehicleDetailActivity
import com.syvarex.android.polyfazer.vehicle.VehicleListActivity
import com.syvarex.android.polyfazer.vehicle.VehicleTemplatePickerActivity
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

@RunWith(RobolectricTestRunner::class)
class RecordsTest {
    /**
     * The backend object is shared by every test, so resetting it here keeps the promo redeems and
     * vehicles made by one test out of the next.
     */
    @Before
    fun setUp() {
        backend.reset()
    }

    /**
     * Helper for rows and other views: it reads a child TextView's text as a String, and a missing
     * id fails with a NullPointerException. Calls on an Activity go to the imported text helper
     * instead.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * expandFirst goes into the history intent. The wait for at least two laid-out rows is needed
     * because the callers read children 0 and 1 by index.
     */
    private fun openHistory(expandFirst: Boolean): Pair<Activity, ListView> {
        val history = Robolectric.buildActivity(SessionHistoryActivity::class.java, SessionHistoryActivity.newIntent(app, expandFirst)).setup().get()
        val list = history.findViewById<ListView>(R.id.listView)
        waitUntil { list.childCount >= 2 }
        return history to list
    }

    @Test
    fun theHistoryListsChargesWithTotalsExpandsRowsAndDownloadsAnInvoice() {
        signIn()
        val (history, list) = openHistory(expandFirst = true)
        // Either month total may be the one filled in, so the test waits for either and checks
        // only that their joined text holds the Kč currency.
        waitUntil { history.text(R.id.textCurrentMonth).isNotEmpty() || history.text(R.id.textPreviousMonth).isNotEmpty() }
        assertTrue((history.text(R.id.textCurrentMonth) + history.text(R.id.textPreviousMonth)).contains("Kč"))

        val first = list.getChildAt(0)
        // Row 0 starts expanded because expandFirst was true.
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.expanded_menu).visibility)
        assertEquals("Prague Central Garage", first.text(R.id.textLocationName))
        // Tapping row 1 expands it while row 0 stays open, so expansion is kept per row. Idling
        // the main looper first runs the updates the click posted.
        list.getChildAt(1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById<View>(R.id.expanded_menu).visibility)
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById<View>(R.id.expanded_menu).visibility)

        mountStorage()
        list.getChildAt(0).findViewById<View>(R.id.button_invoice).performClick()
        waitUntil { toast() == app.getString(R.string.toast_invoice_saved) }
        // generateSequence pulls started intents until nextStartedActivity gives null, and first
        // takes the earliest ACTION_SEND among them. If no send was started, it throws
        // NoSuchElementException and the test fails.
        assertEquals("application/pdf", generateSequence { shadowOf(history).nextStartedActivity }.first { it.action == Intent.ACTION_SEND }.type)

        // The free parking and graph buttons on the expanded row each open their own screen.
        list.getChildAt(0).findViewById<View>(R.id.button_free_parking).performClick()
        assertNotNull(started(history, RedeemFreeParkingActivity::class.java))
        list.getChildAt(0).findViewById<View>(R.id.button_graph).performClick()
        assertNotNull(started(history, ChargingGraphActivity::class.java))

        // While the charge still has a location, tapping its name opens the location detail.
        list.getChildAt(0).findViewById<View>(R.id.textLocationName).performClick()
        assertNotNull(started(history, com.syvarex.android.polyfazer.locations.LocationDetailActivity::class.java))
        // A charge whose station is gone shows no name, and tapping it opens nothing.
        (list.adapter.getItem(0) as Cdr).location = null
        (list.adapter as android.widget.BaseAdapter).notifyDataSetChanged()
        // The adapter's Cdr was changed in place and the adapter notified. Idling lets the list
        // rebind row 0 before it is tapped again.
        shadowOf(Looper.getMainLooper()).idle()
        list.getChildAt(0).findViewById<View>(R.id.textLocationName).performClick()
        assertNull(started(history, com.syvarex.android.polyfazer.locations.LocationDetailActivity::class.java))
    }

    /**
     * The graph is given the first Cdr from the history list and checked against the backend
     * session that has the same sessionID.
     */
    @Test
    fun thePowerGraphIsTheChargesSessionInKilowattsOverTime() {
        signIn()
        val (history, list) = openHistory(expandFirst = false)
        val cdr = list.adapter.getItem(0) as Cdr
        val graph = Robolectric.buildActivity(ChargingGraphActivity::class.java, ChargingGraphActivity.newIntent(app, cdr)).setup().get()
        val chart = graph.findViewById<LineChart>(R.id.lineChart)
        waitUntil { chart.data != null }
        val session = backend.sessions.first { it.sessionID == cdr.sessionID }
        // The chart has one point per 10 seconds of the session plus the starting point. A
        // 95-second session gives 95 / 10, truncated to 9, plus 1, which is 10 entries.
        assertEquals((session.simSeconds() / 10).toInt() + 1, chart.data.getDataSetByIndex(0).yVals.size)
        // Left-axis labels are kilowatts with no space, so 50 becomes 50kW.
        assertEquals("50kW", chart.axisLeft.valueFormatter.getFormattedValue(50f, chart.axisLeft))
        // Index 7 reads 0:01:10, which agrees with the 10-second step: 7 × 10 = 70 s, or 1 min 10
        // s, shown as H:MM:SS.
        assertEquals("0:01:10", chart.xAxis.valueFormatter.getXValue(null, 7, null))
    }

    @Test
    fun promoCodesAreRedeemedTypedOrScannedListedPinnedAndDescribed() {
        signIn()
        val list = Robolectric.buildActivity(PromoCodePickerActivity::class.java, PromoCodePickerActivity.newIntent(app, PromoCodePickerActivity.Mode.LIST)).setup().get()
        // The add item starts the redeem screen for a result. Its intent builds the first redeem
        // screen, and the list answers the same request later, after both codes are redeemed.
        shadowOf(list).clickMenuItem(R.id.action_add)
        val request = shadowOf(list).nextStartedActivityForResult
        val redeem = Robolectric.buildActivity(RedeemCodeActivity::class.java, request.intent).setup().get()
        // The code is typed in lower case, yet the row below must show it as WELCOME20.
        redeem.findViewById<TextView>(R.id.textCode).text = "welcome20"
        redeem.findViewById<View>(R.id.buttonConfirmCreditCard).performClick()
        waitUntil { redeem.isFinishing }
        assertEquals(app.getString(R.string.promo_code_redeem_success), toast())

        // The scan path runs with the camera permission granted. The scanner's answer comes back
        // through receiveResult under Intents.Scan.RESULT and must appear in the code field.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val scanned = Robolectric.buildActivity(RedeemCodeActivity::class.java).setup().get()
        scanned.findViewById<View>(R.id.buttonScan).performClick()
        val scan = shadowOf(scanned).nextStartedActivityForResult
        shadowOf(scanned).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "ENERGY50"))
        assertEquals("ENERGY50", scanned.text(R.id.textCode))
        scanned.findViewById<View>(R.id.buttonConfirmCreditCard).performClick()
        waitUntil { scanned.isFinishing }

        // Only now is the list's add request answered, and the list must then show both codes
        // redeemed above.
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, null)
        val rows = list.findViewById<ListView>(R.id.listView)
        waitUntil { rows.childCount == 2 }
        // Rows are matched by their code text, not by position, since the test does not fix their
        // order.
        val welcome = (0 until 2).map { rows.getChildAt(it) }.first { it.text(R.id.text_promo_code) == "WELCOME20" }
        assertEquals("Uses left: 5", welcome.text(R.id.text_uses_left))
        // Tapping the star pins WELCOME20, which must be promo ID 1 in the reset backend.
        welcome.findViewById<View>(R.id.image_star).performClick()
        assertEquals(1, PromoCode.getPinnedPromoID(app))

        // The modify button starts the description editor, built here from the intent it started.
        // Saving must store the text on users[1]'s redeem of promo 1.
        welcome.findViewById<View>(R.id.button_modify).performClick()
        val describe = Robolectric.buildActivity(VoucherDescriptionActivity::class.java, started(list, VoucherDescriptionActivity::class.java)).setup().get()
        describe.findViewById<TextView>(R.id.textUserDescription).text = "For the trip"
        describe.findViewById<View>(R.id.buttonSave).performClick()
        waitUntil { describe.isFinishing }
        assertEquals("For the trip", backend.users[1]!!.promoRedeems.first { it.promoID == 1 }.userDescription)
    }

    /**
     * FREECHARGE is redeemed directly on the backend while holding its lock, so the screen meets
     * it as already redeemed. NOPE2000 is unknown and AB is too short, and both must be reported
     * as invalid.
     */
    @Test
    fun aRedeemedAnUnknownAndATooShortCodeEachSayWhatIsWrong() {
        signIn()
        synchronized(backend) { backend.redeemPromoCode(backend.users[1]!!, "FREECHARGE") }
        for ((code, message) in listOf("FREECHARGE" to R.string.error_promo_code_already_redeemed, "NOPE2000" to R.string.error_promo_code_invalid,
                "AB" to R.string.error_promo_code_invalid)) {
            val redeem = Robolectric.buildActivity(RedeemCodeActivity::class.java).setup().get()
            redeem.findViewById<TextView>(R.id.textCode).text = code
            redeem.findViewById<View>(R.id.buttonConfirmCreditCard).performClick()
            waitUntil { toast() == app.getString(message) }
            // Clearing the shadow toasts stops one round's message from satisfying the next wait.
            // Without it, AB's wait for the invalid message would already pass on the toast left
            // by NOPE2000.
            org.robolectric.shadows.ShadowToast.reset()
        }
    }

    /**
     * A code parsed from JSON with no redeem data is shown in a row without signing in. Its
     * uses-left and energy-left texts must not print null for the missing values.
     */
    @Test
    fun aCodeWithoutRedeemsShowsNoNullInItsRow() {
        val adapter = PromoCodesAdapter(app)
        adapter.addAll(listOf(app.apiService.gson.fromJson("""{"promoID": 9, "code": "X", "discount": 10}""", PromoCode::class.java)))
        val row = adapter.getView(0, null, android.widget.FrameLayout(app))
        assertFalse(row.text(R.id.text_uses_left).contains("null"))
        assertFalse(row.text(R.id.text_energy_left).contains("null"))
    }

    @Test
    fun vehiclesAreAddedFromASearchedTemplateEditedDeletedAndPicked() {
        signIn()
        val list = Robolectric.buildActivity(VehicleListActivity::class.java).setup().get()
        list.findViewById<View>(R.id.buttonAddVehicle).performClick()
        val request = shadowOf(list).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(VehicleTemplatePickerActivity::class.java, request.intent).setup().get()
        val templates = picker.findViewById<ListView>(R.id.listView)
        // Three templates load. Typing tourer into the search narrows the adapter to one at once,
        // since the count is checked right after setQuery with no wait.
        waitUntil { templates.adapter.count == 3 }
        // The SearchView is the action view of the search item in the appcompat action bar's menu.
        val search = picker.findViewById<androidx.appcompat.widget.Toolbar?>(androidx.appcompat.R.id.action_bar)!!.menu.findItem(R.id.action_search).actionView as SearchView
        search.setQuery("tourer", false)
        assertEquals(1, templates.adapter.count)
        templates.adapter.getView(0, null, templates).performClick()

        val detail = Robolectric.buildActivity(VehicleDetailActivity::class.java, started(picker, VehicleDetailActivity::class.java)).setup().get()
        // The chosen template fills in the model name, and the battery bar starts at 77.
        assertEquals("Voltra - Tourer", detail.text(R.id.textModelName))
        assertEquals(77, detail.findViewById<SeekBar>(R.id.seekBarBattery).progress)
        // Saving with an empty name must put the required-field error on the name input.
        shadowOf(detail).clickMenuItem(R.id.action_save)
        assertEquals(app.getString(R.string.error_field_required), detail.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.textInputName).error)
        detail.findViewById<TextView>(R.id.textName).text = "Family car"
        detail.findViewById<SeekBar>(R.id.seekBarRange).progress = 400
        // The colour dialog exists only after the looper runs. Setting 0xFF0000FF and confirming
        // must store #0000ff, in lower case and without alpha.
        detail.findViewById<View>(R.id.buttonSetColor).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val colorDialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        colorDialog.findViewById<com.skydoves.colorpickerview.ColorPickerView>(com.skydoves.colorpickerview.R.id.colorPickerView)!!.setInitialColor(0xFF0000FF.toInt())
        colorDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(detail).clickMenuItem(R.id.action_save)
        waitUntil { detail.isFinishing }
        // single() also checks that exactly one vehicle was saved. Saving it must make it the
        // selected vehicle.
        val saved = backend.users[1]!!.vehicles.single()
        assertEquals("Family car", saved["name"].asString)
        assertEquals(400.0, saved["rangeKm"].asDouble, 0.0)
        assertEquals("#0000ff", saved["color"].asString)
        assertEquals(saved["id"].asLong, SettingsManager.getSelectedVehicleID(app))

        // Answering the add request lets the list show the new vehicle, and tapping that row
        // starts the editor for a result.
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, null)
        val vehicles = list.findViewById<ListView>(R.id.listView)
        waitUntil { vehicles.adapter.count == 1 }
        vehicles.adapter.getView(0, null, vehicles).performClick()
        val edit = Robolectric.buildActivity(VehicleDetailActivity::class.java, shadowOf(list).nextStartedActivityForResult.intent).setup().get()
        waitUntil { edit.text(R.id.textName) == "Family car" }
        // Deleting goes through a confirmation dialog. Confirming must remove the vehicle and
        // reset the selected vehicle ID to null.
        shadowOf(edit).clickMenuItem(R.id.action_delete)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        waitUntil { edit.isFinishing }
        assertTrue(backend.users[1]!!.vehicles.isEmpty())
        assertEquals(null, SettingsManager.getSelectedVehicleID(app))

        // A vehicle is created directly on the backend from template 3. The list opened in picker
        // mode must return it as a Vehicle extra in its result when its row is tapped.
        val vehicle = synchronized(backend) {
            backend.saveVehicle(backend.users[1]!!, null, com.google.gson.JsonParser.parseString("""{"name": "Van", "vehicleTemplate": {"id": 3}, "batteryCapacity": 60, "rangeKm": 280, "color": "#00ff00"}""").asJsonObject)
        }
        val pickerList = Robolectric.buildActivity(VehicleListActivity::class.java, VehicleListActivity.createPickerIntent(app)).setup().get()
        val pickable = pickerList.findViewById<ListView>(R.id.listView)
        waitUntil { pickable.adapter.count == 1 }
        pickable.adapter.getView(0, null, pickable).performClick()
        assertEquals(vehicle["id"].asLong, (shadowOf(pickerList).resultIntent.getSerializableExtra(VehicleListActivity.EXTRA_VEHICLE) as Vehicle).id)
    }
}
