/*
 * Robolectric tests for the screens a driver reaches after a charge: a temporary user's summary,
 * with invoice download, share and sign-out, and free-parking ticket redemption. Each test
 * prepares the shared backend directly by signing up, setting a payment method or starting and
 * stopping charges. It then drives the activity and waits on texts, toasts or dialogs through
 * waitUntil.
 */
package com.syvarex.android.polyfazer.charging

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonParser
import com.google.zxing.client.android.Intents
import com.syvarex.android.polyfazer.MainMapActivity
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.TestSupport.app
import com.syvarex.android.polyfazer.TestSupport.backend
import com.syvarex.android.polyfazer.TestSupport.mountStorage
import com.syvarex.android.polyfazer.TestSupport.signIn
import com.syvarex.android.polyfazer.TestSupport.started
import com.syvarex.android.polyfazer.TestSupport.text
import com.syvarex.android.polyfazer.TestSupport.toast
import com.syvarex.android.polyfazer.TestSupport.waitUntil
import com.syvarex.android.polyfazer.model.Session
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
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AfterChargingTest {
    @Before
    fun setUp() {
        // The backend lives for the whole process, so its users, sessions and CDRs are reset
        // before every test.
        backend.reset()
    }

    @Test
    fun aTemporaryUsersSummaryShowsTheChargeSavesAndSharesTheInvoiceAndFinishSignsOut() {
        val credentials = synchronized(backend) { backend.directSignUp("en") }
        val user = backend.users.values.first { it.email == credentials["email"].asString }
        // The payment method is written on the backend's user object before signing in, so the
        // app's profile load includes it.
        user.paymentMethod = JsonParser.parseString("""{"id": 9, "state": "ACTIVE", "maskedNumber": "**** 9999"}""").asJsonObject
        signIn(credentials["email"].asString, credentials["password"].asString)
        val session = synchronized(backend) {
            backend.start(user, 112, null, null, null)
            // Inside the lock, this lets some time pass between start and stop before the last
            // session is taken.
            Thread.sleep(200)
            backend.stop(user, 112, reservation = false)
            backend.sessions.last()
        }
        // The session goes through the app's own Gson, so the screen receives a Session parsed the
        // same way as one from the API.
        val intent = TemporaryChargingCompletedActivity.newIntent(app, app.apiService.gson.fromJson(synchronized(backend) { backend.sessionJson(session).toString() }, Session::class.java))
        val activity = Robolectric.buildActivity(TemporaryChargingCompletedActivity::class.java, intent).setup().get()
        waitUntil { activity.text(R.id.textKwh).isNotEmpty() }
        assertTrue(activity.text(R.id.textKwh).endsWith(" kWh"))
        assertTrue(activity.text(R.id.textPrice).endsWith(" Kč"))
        assertTrue(activity.text(R.id.textTime).isNotEmpty())

        // Writable shared storage is set up before the download, because the invoice is saved to
        // the public Downloads directory.
        mountStorage()
        activity.findViewById<View>(R.id.buttonDownloadInvoice).performClick()
        waitUntil { toast() == app.getString(R.string.toast_invoice_saved) }
        val share = generateSequence { shadowOf(activity).nextStartedActivity }.first { it.action == Intent.ACTION_SEND }
        assertEquals("application/pdf", share.type)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared file is offered through the app's FileProvider authority, not as a raw file
        // path.
        assertEquals("com.syvarex.android.polyfazer.provider", uri.authority)
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), uri.lastPathSegment!!)
        // ISO-8859-1 maps each byte to one character, so the binary PDF decodes without errors and
        // the "%PDF" header can be checked.
        assertTrue(saved.readText(Charsets.ISO_8859_1).startsWith("%PDF"))

        activity.findViewById<View>(R.id.buttonFinish).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(app.apiService.token)
        assertNotNull(started(activity, MainMapActivity::class.java))
    }

    /**
     * Opens the redeem screen for one CDR, types the code and sends it. The result is not awaited;
     * callers wait for the toast.
     */
    private fun redeem(cdrID: Int, code: String): Activity {
        val activity = Robolectric.buildActivity(RedeemFreeParkingActivity::class.java, RedeemFreeParkingActivity.newIntent(app, cdrID)).setup().get()
        activity.findViewById<TextView>(R.id.textCode).text = code
        activity.findViewById<View>(R.id.buttonSend).performClick()
        return activity
    }

    @Test
    fun aParkingTicketIsRedeemedOnceForAnEligibleChargeTypedOrScanned() {
        val user = signIn()
        // An eligible charge is one of this user's CDRs whose free-parking state is AVAILABLE.
        val eligible = backend.cdrs.first { it.session.userID == user.userID && it.freeParkingState == "AVAILABLE" }.cdrID

        redeem(eligible, "PARK-0000")
        // An unknown code leaves the CDR unchanged, so the same one is used again below.
        waitUntil { toast() == app.getString(R.string.toast_free_parking_invalid_code) }

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val scanned = Robolectric.buildActivity(RedeemFreeParkingActivity::class.java, RedeemFreeParkingActivity.newIntent(app, eligible)).setup().get()
        scanned.findViewById<View>(R.id.buttonScan).performClick()
        val scan = shadowOf(scanned).nextStartedActivityForResult
        // The scanned code must land in the text field, the same path as typing.
        shadowOf(scanned).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "PARK-1001"))
        assertEquals("PARK-1001", scanned.text(R.id.textCode))
        scanned.findViewById<View>(R.id.buttonSend).performClick()
        var dialog: AlertDialog? = null
        // The confirmation dialog appears only after the server answers, so the test waits until
        // it is showing before pressing OK.
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.also { dialog = it }?.isShowing == true }
        dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(scanned.isFinishing)
        // A successful redemption finishes the screen and marks the CDR REDEEMED on the backend.
        assertEquals("REDEEMED", backend.cdrs.first { it.cdrID == eligible }.freeParkingState)

        redeem(eligible, "PARK-1002")
        // A second code for the same CDR is refused as already redeemed.
        waitUntil { toast() == app.getString(R.string.toast_free_parking_already_redeemed) }

        // A fresh charge, started and stopped at once, gives a new CDR that the server treats as
        // not eligible.
        val free = synchronized(backend) {
            backend.start(backend.users[user.userID]!!, 511, null, null, null)
            backend.stop(backend.users[user.userID]!!, 511, false)
            backend.cdrs.last().cdrID
        }
        redeem(free, "PARK-1002")
        waitUntil { toast() == app.getString(R.string.toast_free_parking_not_eligible) }
    }
}
