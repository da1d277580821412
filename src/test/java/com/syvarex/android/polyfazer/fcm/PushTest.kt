/*
 * Feeds data messages to the app's messaging service the way the device's push service would, and
 * checks which notifications, service starts and activities result. push looks up the service that
 * handles the MESSAGING_EVENT action in the app's package, adds each pair as a string extra, and
 * runs one startCommand on a new instance of that service class. Notifications are read by ID from
 * the shadow NotificationManager, and nextServiceAction takes one intent at a time from the
 * started-service queue. A message is only expected to show when its username matches the
 * signed-in user, so the driver-to-driver test switches users with signIn.
 */
package com.syvarex.android.polyfazer.fcm

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.widget.ListView
import android.widget.NumberPicker
import com.syvarex.android.polyfazer.MainMapActivity
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.TestSupport.app
import com.syvarex.android.polyfazer.TestSupport.backend
import com.syvarex.android.polyfazer.TestSupport.signIn
import com.syvarex.android.polyfazer.TestSupport.started
import com.syvarex.android.polyfazer.TestSupport.toast
import com.syvarex.android.polyfazer.TestSupport.waitUntil
import com.syvarex.android.polyfazer.charging.service.ChargingService
import com.syvarex.android.polyfazer.fcm.chat.ContactDriverActivity
import com.syvarex.android.polyfazer.fcm.chat.UserToUserResponseActivity
import com.syvarex.android.polyfazer.locations.ConnectorSelectionActivity
import com.syvarex.android.polyfazer.payment.promo.PromoCodePickerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @Before
    fun setUp() {
        // Clears backend users' received messages and the other records from earlier tests.
        backend.reset()
    }

    /**
     * A getter, so every use reads the current shadow of the notification manager.
     */
    private val manager get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * A missing EXTRA_TEXT comes back as the string "null" because of toString().
     */
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun nextServiceAction() = shadowOf(app).nextStartedService?.action

    /** What the push service of the device does with a data message: starts the app's messaging service. */
    private fun push(vararg data: Pair<String, String?>) {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        // The `!!` fails the test if the manifest declares no service for the messaging action.
        val service = app.packageManager.resolveService(intent, 0)!!.serviceInfo.name
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildService(Class.forName(service) as Class<Service>, intent.setClassName(app, service)).create().startCommand(0, 1)
    }

    @Test
    fun eachPushedMessageBecomesItsNotificationOrAction() {
        // The signed-in user's email is sent as "username", so these messages count as addressed
        // to this device's user.
        val me = signIn().email!!
        // Surrounding spaces and lowercase are still accepted as the charging-complete type; it
        // posts notification 1, opens the map, and restores the charging service.
        push("type" to " charging_complete ", "username" to me)
        val finished = manager.getNotification(1)
        assertEquals(app.getString(R.string.notification_charging_finished), finished.text())
        assertEquals(MainMapActivity::class.java.name, shadowOf(finished.contentIntent).savedIntent.component!!.className)
        assertEquals(ChargingService.Companion.Action.RESTORE_STATE.name, nextServiceAction())

        // Reservation-cancelled uses ID 1 too, so it replaces the charging notification.
        push("type" to "RESERVATION_CANCELLED", "username" to me)
        assertEquals(app.getString(R.string.notification_reservation_finished), manager.getNotification(1).text())
        assertEquals(MainMapActivity::class.java.name, shadowOf(manager.getNotification(1).contentIntent).savedIntent.component!!.className)

        // The kWh value from the data JSON is formatted into the text; the tap leads to the promo
        // picker as the last of its saved intents.
        push("type" to "COUPON_REDEEMED", "username" to me, "data" to """{"code": "WELCOME20", "kwh": "20"}""")
        val redeemed = manager.getNotification(3)
        assertEquals(app.getString(R.string.notification_promo_code_redeemed, "20"), redeemed.text())
        assertEquals(PromoCodePickerActivity::class.java.name, shadowOf(redeemed.contentIntent).savedIntents.last().component!!.className)

        push("type" to "TEXT", "username" to me, "title" to "Maintenance", "text" to "Brno is closed on Sunday")
        // A TEXT message shows its title and text joined by " - ".
        assertEquals("Maintenance - Brno is closed on Sunday", manager.getNotification(4).text())

        // Drains the queue so the next read sees only what CHARGING_STARTED sends.
        while (nextServiceAction() != null) continue
        push("type" to "CHARGING_STARTED", "username" to me)
        assertEquals(ChargingService.Companion.Action.RESTORE_STATE.name, nextServiceAction())
        // Three notifications remain, with IDs 1, 3 and 4; CHARGING_STARTED only restarts the
        // charging service.
        assertEquals(3, manager.size())
    }

    @Test
    fun pushesForSomeoneElseWhilePushIsOffOrForOptedOutKindsAreDropped() {
        val me = signIn().email!!
        // Six messages that must all be dropped: another user, finishing-soon while that option is
        // off, an unknown type, a coupon with a blank code, a coupon without data, and a
        // driver-to-driver message without data.
        push("type" to "TEXT", "username" to "neighbour@example.com", "title" to "A", "text" to "B")
        push("type" to "CHARGING_FINISHING_SOON", "username" to me)
        push("type" to "NO_SUCH_TYPE", "username" to me)
        push("type" to "COUPON_REDEEMED", "username" to me, "data" to """{"code": "", "kwh": "20"}""")
        push("type" to "COUPON_REDEEMED", "username" to me)
        push("type" to "USER_TO_USER", "username" to me)
        assertEquals(0, manager.size())

        val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        // apply() updates the in-memory preferences at once, so the next push already sees
        // finishing-soon alerts as enabled.
        preferences.edit().putBoolean("pref_falloff_detection", true).apply()
        push("type" to "CHARGING_FINISHING_SOON", "username" to me)
        assertEquals(app.getString(R.string.notification_charging_finishing), manager.getNotification(1).text())

        // With driver-to-driver messages off, and then all pushes off, both messages are dropped
        // and only the finishing-soon notification remains.
        preferences.edit().putBoolean("user_to_user_enabled", false).apply()
        push("type" to "USER_TO_USER", "username" to me, "data" to """{"senderID": 2, "targetID": 1, "type": "QUESTION_CHARGE_FINISH_TIME", "parameters": {}}""")
        preferences.edit().putBoolean("push_enabled", false).apply()
        push("type" to "TEXT", "username" to me, "title" to "A", "text" to "B")
        assertEquals(1, manager.size())
    }

    @Test
    fun aDriverAsksWhenAnotherFinishesAndTheAnswerComesBack() {
        signIn()
        val selection = Robolectric.buildActivity(ConnectorSelectionActivity::class.java, ConnectorSelectionActivity.newIntent(app, "QR-SK-BA-01")).setup().get()
        val stands = selection.findViewById<ListView>(R.id.listView)
        waitUntil { stands.adapter != null && stands.adapter.count > 1 }
        // On another driver's connector, the state text acts as a contact button and opens
        // ContactDriverActivity.
        stands.adapter.getView(1, null, stands).findViewById<View>(R.id.textOutletState).performClick()
        val contactIntent = started(selection, ContactDriverActivity::class.java)!!
        val contact = Robolectric.buildActivity(ContactDriverActivity::class.java, contactIntent).setup().get()
        val questions = contact.findViewById<ListView>(R.id.listView)
        val send = contact.findViewById<View>(R.id.buttonSend)
        // Send stays disabled until a question is chosen.
        assertEquals(false, send.isEnabled)
        questions.adapter.getView(0, null, questions).performClick()
        send.performClick()
        waitUntil { contact.isFinishing }
        assertEquals(app.getString(R.string.toast_message_sent), toast())

        // A charge whose driver the server does not name: nothing can be sent, and the screen says so.
        val unnamed = ContactDriverActivity.newIntent(app, (contactIntent.getSerializableExtra("extra_contact_driver_session") as com.syvarex.android.polyfazer.model.Session).apply { userID = null })
        val orphan = Robolectric.buildActivity(ContactDriverActivity::class.java, unnamed).setup().get()
        orphan.findViewById<ListView>(R.id.listView).let { it.adapter.getView(0, null, it).performClick() }
        orphan.findViewById<View>(R.id.buttonSend).performClick()
        assertEquals(app.getString(R.string.error_generic_error), toast())

        // The backend stores the push for the other user, and its type, username and data are
        // replayed below as that user's incoming message.
        val question = synchronized(backend) { backend.users[2]!!.receivedMessages.single() }
        // The question is addressed to the other user, so that user must be signed in for it to
        // show.
        signIn("neighbour@example.com")
        push("type" to question["type"].asString, "username" to question["username"].asString, "data" to question["data"].asString)
        val asked = manager.getNotification(2)
        assertEquals(app.getString(R.string.text_user_to_user_charge_finish_notification_message), asked.text())
        // The question shows as notification 2 with one Respond action, whose intent opens the
        // response screen.
        assertEquals(app.getString(R.string.button_respond), asked.actions.single().title)
        val respond = shadowOf(asked.actions.single().actionIntent).savedIntent
        val response = Robolectric.buildActivity(UserToUserResponseActivity::class.java, respond).setup().get()
        response.findViewById<NumberPicker>(R.id.pickerHour).value = 2
        // The minute picker's value 3 comes back as "45" in the answer text, while the hour value
        // 2 appears as "2".
        response.findViewById<NumberPicker>(R.id.pickerMinute).value = 3
        response.findViewById<View>(R.id.buttonSend).performClick()
        waitUntil { response.isFinishing }

        val answer = synchronized(backend) { backend.users[1]!!.receivedMessages.single() }
        // Signs back in as the asking driver so the answer is accepted; it replaces notification 2
        // and has no content intent.
        signIn()
        push("type" to answer["type"].asString, "username" to answer["username"].asString, "data" to answer["data"].asString)
        assertEquals(app.getString(R.string.text_user_to_user_charge_finish_response_message, "2", "45"), manager.getNotification(2).text())
        assertNull(manager.getNotification(2).contentIntent)
    }
}
