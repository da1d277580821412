/*
 * Robolectric tests that drive the account screens end to end against the fake backend from
 * TestSupport. Each test builds real activities, fills fields through the small extension helpers,
 * clicks, and then checks either what the screen shows (input errors, dialogs, toasts, visibility)
 * or what the backend recorded. When a screen starts another one for a result, the test takes the
 * started intent from the shadow, builds the next activity with it, and later hands the result
 * back with receiveResult. Asynchronous answers are awaited with waitUntil, and the backend is
 * reset before each test so every test starts from the same seeded users.
 */
package com.syvarex.android.polyfazer.login

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import com.syvarex.android.polyfazer.MainMapActivity
import com.syvarex.android.polyfazer.ProfileActivity
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.SettingsHolderActivity
import com.syvarex.android.polyfazer.TestSupport.app
import com.syvarex.android.polyfazer.TestSupport.backend
import com.syvarex.android.polyfazer.TestSupport.signIn
import com.syvarex.android.polyfazer.TestSupport.started
import com.syvarex.android.polyfazer.TestSupport.text
import com.syvarex.android.polyfazer.TestSupport.toast
import com.syvarex.android.polyfazer.TestSupport.waitUntil
import com.syvarex.android.polyfazer.about.AboutActivity
import com.syvarex.android.polyfazer.charging.ChargeControlActivity
import com.syvarex.android.polyfazer.locations.ConnectorSelectionActivity
import com.syvarex.android.polyfazer.payment.AddCsobPaymentMethodActivity
import com.syvarex.android.polyfazer.payment.direct.DirectSignUpActivity
import com.syvarex.android.polyfazer.utils.SettingsManager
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
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @Before
    fun setUp() {
        // Tests change passwords, profiles, payment methods and reset counters, so resetting here
        // keeps one test's changes out of the next.
        backend.reset()
        com.syvarex.android.polyfazer.TestSupport.startProviders()
    }

    /**
     * Sets the text directly, so no key events are sent. The id must belong to a TextView or a
     * subclass, such as an EditText.
     */
    private fun Activity.type(id: Int, value: String) { findViewById<TextView>(id).text = value }
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Returns null when the layout shows no error, so a field that passed validation compares as
     * null.
     */
    private fun Activity.error(id: Int) = findViewById<TextInputLayout>(id).error?.toString()

    @Test
    fun signingInFromTheDrawerChecksTheFormKeepsTheUserAndRegistersThePushToken() {
        val controller = Robolectric.buildActivity(MainMapActivity::class.java).setup()
        val map = controller.get()
        // Fires the drawer item as a tap would. The map starts LoginActivity for a result, and
        // reusing that exact intent gives the login screen the same extras.
        map.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.loginButton, 0)
        val request = shadowOf(map).nextStartedActivityForResult
        val login = Robolectric.buildActivity(LoginActivity::class.java, request.intent).setup().get()

        // With every field empty, the first error reported is the required-field error on the
        // email.
        login.click(R.id.signInButton)
        assertEquals(app.getString(R.string.error_field_required), login.error(R.id.emailInputLayout))
        login.type(R.id.emailTextView, "driver")
        login.type(R.id.passwordTextView, "wrong")
        // The password is wrong, but the email check comes first and rejects an address without a
        // domain.
        login.click(R.id.signInButton)
        assertEquals(app.getString(R.string.error_invalid_email), login.error(R.id.emailInputLayout))
        login.type(R.id.emailTextView, "driver@example.com")
        login.click(R.id.signInButton)
        // The address is now valid, so the request reaches the backend. The rejection arrives
        // asynchronously, which is why this polls instead of asserting at once.
        waitUntil { login.error(R.id.passwordInputLayout) == app.getString(R.string.error_incorrect_password) }

        login.type(R.id.passwordTextView, "secret123")
        login.click(R.id.signInButton)
        waitUntil { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals("driver@example.com", app.mainUser.email)
        assertEquals(1, backend.userByToken(app.apiService.token!!)!!.userID)
        // The push token is registered in a separate request after sign-in, so it may not exist
        // yet when the screen finishes.
        waitUntil { backend.users[1]!!.pushRegistrations.isNotEmpty() }
        val registration = backend.users[1]!!.pushRegistrations.single()
        assertTrue(registration["gcmToken"].asString.isNotEmpty())
        assertEquals("3.0.16", registration["appVersion"].asString)
        assertEquals(98, registration["appVersionCode"].asInt)
        assertTrue(registration["deviceInfo"].asString.endsWith("/Android 35"))

        // Pausing before delivering the result and resuming afterwards matches the real lifecycle.
        // The menu state is checked after resume, when the signed-in user's items should be
        // visible.
        controller.pause()
        shadowOf(map).receiveResult(request.intent, Activity.RESULT_OK, null)
        controller.resume()
        assertTrue(map.findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.profileButton).isVisible)
    }

    @Test
    fun devAndDevShowTheDevelopmentSwitchWhichPointsTheAppAtTheDevelopmentServer() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.emailTextView, "dev")
        login.type(R.id.passwordTextView, "dev")
        login.click(R.id.signInButton)
        // The dev/dev pair reveals the hidden switch instead of signing in.
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.switchDev).visibility)
        login.click(R.id.switchDev)
        assertTrue(app.isDevelopmentEnabled)
        assertEquals(app.getString(R.string.api_dev_url), app.apiService.baseURL)
    }

    @Test
    fun signingUpNeedsTheTermsMatchingPasswordsAndAFreeAddressThenSignsIn() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.click(R.id.signUpButton)
        val signUp = Robolectric.buildActivity(SignUpActivity::class.java, shadowOf(login).nextStartedActivityForResult.intent).setup().get()
        // The sign-up button stays disabled until the licence checkbox is ticked.
        assertFalse(signUp.findViewById<View>(R.id.buttonSignUp).isEnabled)
        signUp.type(R.id.textEmail, "new@example.com")
        signUp.type(R.id.textPassword, "longer1")
        signUp.type(R.id.textPasswordAgain, "longer1")
        // Pressing Done on the last field must not start the request while the terms are unticked.
        // The view model's result must therefore not be Loading.
        signUp.findViewById<TextView>(R.id.textPasswordAgain).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE)
        assertFalse(androidx.lifecycle.ViewModelProvider(signUp)[SignUpActivity.SignUpViewModel::class.java].signUpRequest.data.value is com.syvarex.android.polyfazer.net.livedata.Result.Loading)
        signUp.click(R.id.buttonTerms)
        // The terms page is chosen through the page_type extra, which carries the enum constant's
        // name.
        assertEquals(AboutActivity.AboutPageType.DIRECT_SIGN_UP_TERMS.name, started(signUp, AboutActivity::class.java)!!.getStringExtra("page_type"))
        signUp.findViewById<CheckBox>(R.id.checkboxLicense).isChecked = true
        assertTrue(signUp.findViewById<View>(R.id.buttonSignUp).isEnabled)

        signUp.type(R.id.textEmail, "driver@example.com")
        signUp.type(R.id.textPassword, "abc")
        signUp.type(R.id.textPasswordAgain, "abd")
        signUp.click(R.id.buttonSignUp)
        assertEquals(app.getString(R.string.error_passwords_dont_match), signUp.error(R.id.textPasswordAgainLayout))
        signUp.type(R.id.textPasswordAgain, "abc")
        signUp.click(R.id.buttonSignUp)
        assertEquals(app.getString(R.string.error_password_too_short), signUp.error(R.id.textPasswordLayout))
        signUp.type(R.id.textPassword, "longer1")
        signUp.type(R.id.textPasswordAgain, "longer1")
        signUp.click(R.id.buttonSignUp)
        waitUntil { signUp.error(R.id.textEmailLayout) == app.getString(R.string.error_email_already_exists) }

        signUp.type(R.id.textEmail, "new@example.com")
        signUp.click(R.id.buttonSignUp)
        waitUntil { app.mainUser.email == "new@example.com" }
        val user = backend.users.values.first { it.email == "new@example.com" }
        waitUntil { user.pushRegistrations.isNotEmpty() }
        // After a successful sign-up a dialog is shown. Its negative button closes it, and the
        // screen then finishes with RESULT_OK.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The click only posts work to the main looper, so the looper must run before the finish
        // can be seen.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(signUp.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).resultCode)
    }

    @Test
    fun continuingAsGuestClearsTheSignIn() {
        signIn()
        // Only the token is dropped here; mainUser still holds the signed-in account. isGuest
        // being true afterwards therefore comes from the guest button.
        app.apiService.token = null
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.click(R.id.guestButton)
        assertTrue(login.isFinishing)
        assertNull(app.apiService.token)
        assertTrue(app.mainUser.isGuest)
    }

    @Test
    fun aLostPasswordIsResetUntilTooManyAttempts() {
        // The first reset request succeeds and shows the success dialog.
        val lost = Robolectric.buildActivity(LostPasswordActivity::class.java).setup().get()
        lost.type(R.id.textEmail, "driver@example.com")
        lost.click(R.id.buttonResetPassword)
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(app.getString(R.string.password_reset_success_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        // Each pass opens a new screen and adds one dialog, so after pass `it` there are it + 2
        // dialogs. For example, pass 0 gives 2 and pass 2 gives 4. The shown-dialog list keeps
        // growing across activities within the test.
        repeat(3) {
            val again = Robolectric.buildActivity(LostPasswordActivity::class.java).setup().get()
            again.type(R.id.textEmail, "driver@example.com")
            again.click(R.id.buttonResetPassword)
            waitUntil { ShadowAlertDialog.getShownDialogs().size == it + 2 }
        }
        // The fourth request overall gets the too-many-attempts message instead of success.
        assertEquals(app.getString(R.string.password_reset_too_many_attempts_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun changingThePasswordNeedsTheOldOne() {
        signIn()
        val change = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        change.type(R.id.textPasswordOld, "wrong")
        change.type(R.id.textPassword, "newpass1")
        change.type(R.id.textPasswordAgain, "newpass1")
        change.click(R.id.buttonChangePassword)
        // A wrong old password is reported on the old-password field only after the server
        // answers.
        waitUntil { change.error(R.id.textPasswordOldLayout) == app.getString(R.string.error_incorrect_password) }

        // "secret123" is the seeded password. With it, the change goes through and the backend
        // stores the new value.
        change.type(R.id.textPasswordOld, "secret123")
        change.click(R.id.buttonChangePassword)
        waitUntil { change.isFinishing }
        assertEquals(app.getString(R.string.toast_password_changed), toast())
        assertEquals("newpass1", backend.users[1]!!.password)
    }

    /**
     * The email is filled only once the profile has loaded, so later assertions see server data
     * rather than empty fields.
     */
    private fun openProfile(): Activity {
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        waitUntil { profile.text(R.id.textEmail).isNotEmpty() }
        return profile
    }

    @Test
    fun theProfileSavesOnlyAChangeAndSplitsTheFullName() {
        signIn()
        val profile = openProfile()
        assertEquals("Alex Driver", profile.text(R.id.textName))
        // Save stays disabled while nothing differs from the loaded profile.
        assertFalse(profile.findViewById<View>(R.id.buttonSave).isEnabled)
        assertEquals(View.GONE, profile.findViewById<View>(R.id.containerPaymentMethod).visibility)

        // The full name is split at its last space: "Alex Maria Driverova" becomes forename "Alex
        // Maria" and surname "Driverova".
        profile.type(R.id.textName, "Alex Maria Driverova")
        profile.type(R.id.textPhone, "+420 777 000 000")
        assertTrue(profile.findViewById<View>(R.id.buttonSave).isEnabled)
        profile.click(R.id.buttonSave)
        waitUntil { backend.users[1]!!.profile["customerSurname"]?.asString == "Driverova" }
        assertEquals("Alex Maria", backend.users[1]!!.profile["customerForename"].asString)
        assertEquals("+420 777 000 000", backend.users[1]!!.profile["phoneNumber"].asString)
        // Once saved, the new values become the baseline, so Save is disabled again.
        waitUntil { !profile.findViewById<View>(R.id.buttonSave).isEnabled }

        // Leaving with an unsaved edit does not send it, so the backend keeps the earlier phone
        // number.
        profile.type(R.id.textPhone, "+420 111")
        profile.onBackPressed()
        assertEquals("+420 777 000 000", backend.users[1]!!.profile["phoneNumber"].asString)
    }

    @Test
    fun aPaymentCardIsShownAndRemovedButNotDuringACharge() {
        // The neighbour account is seeded with a card ending 1111 and a charge in progress.
        signIn("neighbour@example.com")
        val profile = openProfile()
        assertEquals("**** 1111", profile.text(R.id.textPaymentMethod))
        profile.click(R.id.buttonRemovePaymentMethod)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The removal is refused while a charge runs, and the app shows it as a toast.
        waitUntil { toast() == app.getString(R.string.error_cannot_remove_card_during_charging) }

        // The backend is also used from server threads, so it is locked while the charge is
        // stopped.
        synchronized(backend) { backend.stop(backend.users[2]!!, 411, false) }
        profile.click(R.id.buttonRemovePaymentMethod)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // With no charge running, removal succeeds. The card disappears from the screen, the
        // backend and mainUser.
        waitUntil { profile.findViewById<View>(R.id.containerPaymentMethod).visibility == View.GONE }
        assertNull(backend.users[2]!!.paymentMethod)
        assertFalse(app.mainUser.hasPaymentMethod())
    }

    /** The gateway page as the user fills it in: the card form sent, then the page closes the screen. */
    private fun addCard(profile: Activity) {
        profile.click(R.id.buttonAddPaymentMethod)
        val request = shadowOf(profile).nextStartedActivityForResult
        assertEquals(AddCsobPaymentMethodActivity::class.java.name, request.intent.component!!.className)
        val gateway = Robolectric.buildActivity(AddCsobPaymentMethodActivity::class.java, request.intent).setup().get()
        val webView = gateway.findViewById<WebView>(R.id.webView)
        // The gateway page loads asynchronously, so this waits until the WebView points at the
        // local gateway path.
        waitUntil { shadowOf(webView).lastLoadedUrl?.startsWith("http://localhost:18080/paymentMethod/csob/gateway/") == true }
        // A POST to /pay stands in for submitting the card form. Redirects are turned off so the
        // 302 itself can be asserted.
        val pay = URL(shadowOf(webView).lastLoadedUrl + "/pay").openConnection() as HttpURLConnection
        pay.instanceFollowRedirects = false
        pay.requestMethod = "POST"
        assertEquals(302, pay.responseCode)
        (shadowOf(webView).getJavascriptInterface("Android") as AddCsobPaymentMethodActivity.WebAppInterface).closeActivity()
        // Hands the gateway's result code back to the profile, as the system would on return.
        shadowOf(profile).receiveResult(request.intent, shadowOf(gateway).resultCode, null)
    }

    @Test
    fun aCardAddedThroughTheGatewayAppearsOnlyWhenTheGatewayApproves() {
        signIn()
        val profile = openProfile()
        // Without approval, the gateway flow finishes but stores nothing. A freshly opened profile
        // still hides the payment section.
        addCard(profile)
        // A new profile instance is opened so the state is read again from the backend, not from
        // the old screen.
        val reloaded = openProfile()
        assertEquals(View.GONE, reloaded.findViewById<View>(R.id.containerPaymentMethod).visibility)
        assertNull(backend.users[1]!!.paymentMethod)

        // With approval switched on, the same flow stores a card ending 4242.
        backend.gatewayApproves = true
        addCard(reloaded)
        val approved = openProfile()
        assertEquals("**** 4242", approved.text(R.id.textPaymentMethod))
        assertTrue(app.mainUser.hasPaymentMethod())
    }

    @Test
    fun payingWithoutAnAccountMakesATemporaryUserAndGoesOnToCharging() {
        val selection = Robolectric.buildActivity(ConnectorSelectionActivity::class.java, ConnectorSelectionActivity.newIntent(app, "SK-KE-01", null)).setup().get()
        val list = selection.findViewById<ListView>(R.id.listView)
        // The station list loads asynchronously and must show both connectors before one can be
        // tapped.
        waitUntil { list.adapter != null && list.adapter.count == 2 }
        list.adapter.getView(1, null, list).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(selection).nextStartedActivityForResult
        // The default passed is true, so a missing extra would also fail this check. The extra
        // must be present and false.
        assertFalse(request.intent.getBooleanExtra("payment_required", true))

        val direct = Robolectric.buildActivity(DirectSignUpActivity::class.java, request.intent).setup().get()
        // When no payment is needed, the button reads "confirm" instead of offering to add a
        // payment method.
        assertEquals(app.getString(R.string.confirm), direct.text(R.id.buttonAddPaymentMethod))
        direct.findViewById<CheckBox>(R.id.checkboxLicense).isChecked = true
        direct.click(R.id.buttonAddPaymentMethod)
        waitUntil { direct.isFinishing }
        assertTrue(app.mainUser.isTemporaryUser)

        // Returning the direct sign-up result makes the selection screen show the toast and open
        // charge control.
        shadowOf(selection).receiveResult(request.intent, shadowOf(direct).resultCode, null)
        assertEquals(app.getString(R.string.toast_direct_sign_up_complete), toast())
        assertNotNull(started(selection, ChargeControlActivity::class.java))
        // The backend records the connector selection under the temporary user's id, which is
        // found from the current token.
        waitUntil { backend.selectedConnectors[511] == backend.userByToken(app.apiService.token!!)!!.userID }
    }

    @Test
    fun aboutContactAndTermsShowTheirTextsAndSwitchBetweenEachOther() {
        val about = Robolectric.buildActivity(AboutActivity::class.java, AboutActivity.newIntent(app, AboutActivity.AboutPageType.ABOUT)).setup().get()
        // The title combines the same version name and code that the push registration sends.
        assertEquals("Version 3.0.16/98", about.text(R.id.titleText))
        // Each button starts another AboutActivity. started() returns that intent, so the next
        // page is built from it.
        about.click(R.id.button1)
        val contact = Robolectric.buildActivity(AboutActivity::class.java, started(about, AboutActivity::class.java)).setup().get()
        waitUntil { contact.text(R.id.text).contains("support@example.com") }
        contact.click(R.id.button2)
        val terms = Robolectric.buildActivity(AboutActivity::class.java, started(contact, AboutActivity::class.java)).setup().get()
        waitUntil { terms.text(R.id.text).startsWith("Terms and conditions") }
    }

    @Test
    fun everyPreferenceTheAppReadsIsOnTheSettingsScreenAndListSummariesFollowTheChoice() {
        val settings = Robolectric.buildActivity(SettingsHolderActivity::class.java).setup().get()
        val fragment = settings.supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().single()
        for (key in listOf("pref_zoom_on_marker", "pref_charge_confirmation", "push_enabled", "pref_falloff_detection", "user_to_user_enabled",
                "vibration_enabled", "pref_shake_to_return", "pref_geofencing", "wearable_sync_enabled", "station_list_sort_type")) {
            // The key is passed as the message, so a failure names the missing preference.
            assertNotNull(key, fragment.findPreference(key))
        }
        // One click flips the switch. Expecting false afterwards means the option starts enabled.
        fragment.findPreference<SwitchPreferenceCompat>("pref_zoom_on_marker")!!.performClick()
        assertFalse(SettingsManager.isZoomOnLocationMarkerEnabled(app))

        val sort = fragment.findPreference<ListPreference>("station_list_sort_type")!!
        // Setting the value directly must still update the summary to that entry's label.
        sort.value = "NAME_ASCENDING"
        assertEquals(app.getString(R.string.menu_sort_by_name), sort.summary)
    }
}
