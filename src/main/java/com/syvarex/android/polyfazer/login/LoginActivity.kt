/*
 * Runs the login screen: the email and password form is checked by a Validator, then a login
 * request is sent. On success the auth token is taken from a response header and the profile is
 * fetched. The profile result is stored as the main user, and onLoginSuccess starts FCM
 * registration and closes the screen with RESULT_OK. Guest entry, a completed sign-up and an
 * existing non-guest session also close the screen, without the form's requests. Every LiveData
 * observer is registered in onCreate before any path that can finish the activity.
 */
package com.syvarex.android.polyfazer.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.animation.AnticipateInterpolator
import android.view.inputmethod.EditorInfo
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.iid.FirebaseInstanceId
import com.syvarex.android.polyfazer.CustomApplication
import com.syvarex.android.polyfazer.BuildConfig
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.core.BaseActivity
import com.syvarex.android.polyfazer.fcm.MyFirebaseMessagingService
import com.syvarex.android.polyfazer.model.User
import com.syvarex.android.polyfazer.net.core.ErrorResponse
import com.syvarex.android.polyfazer.net.livedata.APIService
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter
import com.syvarex.android.polyfazer.net.livedata.LiveDataRepository
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequestViewModel
import com.syvarex.android.polyfazer.utils.DeviceInfo
import com.syvarex.android.polyfazer.utils.KeyboardVisibilityHandler
import com.syvarex.android.polyfazer.utils.form.EditTextConstraint
import com.syvarex.android.polyfazer.utils.form.Validator
import kotlinx.android.synthetic.main.activity_login.*
import retrofit2.Response

class LoginActivity : BaseActivity() {

    companion object {
        /**
         * Tags the SignUpActivity launch so that onActivityResult can tell its result apart from
         * others.
         */
        private const val SIGN_UP_REQUEST_CODE = 120
    }

    private lateinit var viewModel: LoginViewModel
    /**
     * Holds the three constraints added in onCreate; attemptLogin sends nothing unless validate()
     * passes them all.
     */
    private val validator = Validator(this)

    /**
     * Holds the login, profile and FCM requests in a ViewModel so they outlive a configuration
     * change of the activity; their data is observed in onCreate.
     */
    class LoginViewModel : LiveDataRequestViewModel() {
        val loginRequest = LiveDataRequest<Unit>(this, true, false)
        val getProfileRequest = LiveDataRequest<User>(this, true, false)
        val registerFcmRequest: LiveDataRequest<Boolean> = LiveDataRequest(this, true, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so that the inflated views
        // pick it up.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProvider(this)[LoginViewModel::class.java]

        shakeEnabled = false

        // Returns true only for Done or Enter, which consumes the action after starting a login;
        // any other action returns false and keeps its default behaviour.
        passwordTextView.setOnEditorActionListener { _, id, event ->
            // The Done action comes without a key event.
            if (id == EditorInfo.IME_ACTION_DONE || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                attemptLogin()
                return@setOnEditorActionListener true
            }
            false
        }
        // The switch starts from the stored flag and writes each toggle straight back to it.
        switchDev.isChecked = context.isDevelopmentEnabled
        switchDev.setOnCheckedChangeListener { _, isChecked -> context.isDevelopmentEnabled = isChecked }

        signInButton.setOnClickListener { attemptLogin() }
        container.setOnClickListener { KeyboardVisibilityHandler.hideKeyboard(this@LoginActivity, focusGrabber) }
        signUpButton.setOnClickListener { startActivityForResult(Intent(this@LoginActivity, SignUpActivity::class.java), SIGN_UP_REQUEST_CODE) }
        lostPasswordButton.setOnClickListener {
            startActivity(Intent(this@LoginActivity, LostPasswordActivity::class.java))
        }
        guestButton.setOnClickListener { enterAsGuest() }
        animateLoginForm()

        val handler = KeyboardVisibilityHandler()
        handler.setOnKeyboardVisibilityChangeListener(container,
                object : KeyboardVisibilityHandler.OnKeyboardVisibilityChangeListener {
                    override fun onVisible() {
                        // While the keyboard is up, the logo and background are removed to leave
                        // room for the form.
                        logo.visibility = View.GONE
                        background.visibility = View.GONE
                    }

                    override fun onHidden() {
                        // The fade-in runs only if onVisible hid the logo, so a hide event without
                        // an earlier show changes nothing.
                        if (logo.visibility == View.GONE) {
                            logo.visibility = View.VISIBLE

                            logo.alpha = 0f
                            logo.animate().alpha(1f)
                            background.visibility = View.VISIBLE
                            background.alpha = 0f
                            background.animate().alpha(1f)
                        }
                    }
                })

        // Email carries two constraints, not empty and valid format, and both must pass.
        validator.addConstraint(EditTextConstraint(emailTextView, EditTextConstraint.Type.NOT_EMPTY, emailInputLayout))
        validator.addConstraint(EditTextConstraint(emailTextView, EditTextConstraint.Type.VALID_EMAIL, emailInputLayout))
        validator.addConstraint(EditTextConstraint(passwordTextView, EditTextConstraint.Type.NOT_EMPTY, passwordInputLayout))

        // Second step of the login chain: the fetched profile becomes the main user, then
        // onLoginSuccess runs.
        viewModel.getProfileRequest.data
                .observe(this, object : BaseObserverAdapter<User>(this, loadingSpinner) {
                    override fun onSuccess(result: User, response: Response<User>) {
                        this@LoginActivity.context.mainUser = result
                        onLoginSuccess()
                    }
                })

        viewModel.loginRequest.data
                .observe(this, object : BaseObserverAdapter<Unit>(this, loadingSpinner) {
                    override fun onError(error: ErrorResponse, response: Response<Unit>?): Boolean {
                        // A 401 is shown as a wrong-password error on the password field, and true
                        // is returned instead of handing the error to super.onError; any other
                        // error or a missing response goes to the base handling.
                        if (response != null && response.code() == 401) {
                            passwordInputLayout.error = getString(R.string.error_incorrect_password)
                            passwordTextView.requestFocus()
                            return true
                        }
                        return super.onError(error, response)
                    }

                    override fun onSuccess(result: Unit, response: Response<Unit>) {
                        // The token is read from the response header and stored before the profile
                        // request is started.
                        this@LoginActivity.context.apiService.token = response.headers()[APIService.HEADER_X_AUTH_TOKEN]
                        viewModel.getProfileRequest.execute(liveDataRepository.getProfile(), true)
                    }
                })

        viewModel.registerFcmRequest.data
                .observe(this, object : BaseObserverAdapter<Boolean>(this) {
                    override fun onSuccess(result: Boolean, response: Response<Boolean>) {
                        Log.d(TAG, "Successfully registered for FCM")
                    }
                })


        //Skip the form when a non-guest session already exists
        if (context.apiService.token != null && !mainUser.isGuest)
            // A stored token with a non-guest user skips the form entirely; the guest branch below
            // runs only when there is no such session.
            onLoginSuccess()
        else if (CustomApplication.Flavor.isFlavor(CustomApplication.Flavor.DIRECT)) {
            //Auto-login as guest on Direct flavor
            enterAsGuest()
        }

    }

    /**
     * Moves the background image into place and fades the login form in.
     */
    private fun animateLoginForm() {
        // The layout's translationY is treated as the resting position: with an offset of 200, the
        // background jumps to 0 and then slides back to 200 after 500 ms.
        val backgroundOffset = background.translationY
        background.translationY = 0f
        background.animate().translationY(backgroundOffset).startDelay = 500
        loginForm.alpha = 0f
        loginForm.visibility = View.VISIBLE
        // The form starts fully transparent and fades in after the same 500 ms delay as the
        // background slide.
        loginForm.animate()
                .alpha(1f)
                .setStartDelay(500)
                .setInterpolator(AnticipateInterpolator())
    }

    /**
     * After a successful login, we fetch the FCM token for this device
     * and then tell the server to associate the FCM token with this user.
     */
    private fun onLoginSuccess() {
        // The token listener runs asynchronously; setResult and finish below do not wait for it or
        // for the registration request.
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { instanceIdResult ->
            val deviceInfo = DeviceInfo()
            // Builds "model/vendor/Android api", for example "ModelA/VendorB/Android 29".
            val model = deviceInfo.deviceModel + "/" + deviceInfo.deviceVendor + "/Android " + deviceInfo.deviceAPI.toString()
            viewModel.registerFcmRequest.execute(liveDataRepository.notificationRegister(
                    LiveDataRepository.NotificationSetupParams(
                            gcmToken = instanceIdResult.token,
                            deviceID = MyFirebaseMessagingService.getDeviceID(this),
                            appVersion = BuildConfig.VERSION_NAME,
                            appVersionCode = BuildConfig.VERSION_CODE,
                            deviceInfo = model)))
        }

        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun enterAsGuest() {
        // Clearing the token makes the session check in onCreate fail for guests, so the next
        // launch shows the form again.
        context.apiService.token = null
        context.mainUser = User.GUEST
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Attempt to sign in with the account specified by the login form.
     * Entering "dev" as both email and password reveals the development switch instead.
     */
    private fun attemptLogin() {
        val email = emailTextView.text.toString()
        val password = passwordTextView.text.toString()

        // This check runs before validation, because "dev" would fail the VALID_EMAIL constraint
        // and never get here.
        if (email == "dev" && password == "dev") {
            switchDev.visibility = View.VISIBLE
            return
        }

        if (!validator.validate()) {
            return
        }

        // The keyboard is hidden before the request starts.
        KeyboardVisibilityHandler.hideKeyboard(this, passwordTextView)

        // The fields are read again here; they hold the same text as email and password above.
        viewModel.loginRequest.execute(liveDataRepository.login(emailTextView.text.toString(), passwordTextView.text.toString()))
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A successful sign-up counts as logged in and goes straight to onLoginSuccess without the
        // login or profile requests; any other result leaves the form open.
        if (requestCode == SIGN_UP_REQUEST_CODE && resultCode == RESULT_OK) {
            onLoginSuccess()
        }
    }
}
