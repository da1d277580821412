/*
 * Runs the sign-up screen: it validates an email and password form and then chains backend calls
 * through LiveDataRequest objects held in SignUpViewModel. Tapping the button, or pressing Done on
 * the last field, leads to registerOnBackend, which sends the sign-up request. A successful
 * sign-up triggers login, and a successful login stores the auth token and fetches the profile. A
 * successful profile fetch sets the main user, registers the device for push messages and asks
 * whether to add a vehicle. Each step starts only inside the previous step's onSuccess observer,
 * so the order is fixed by the observers registered in onCreate.
 */
package com.syvarex.android.polyfazer.login

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.syvarex.android.polyfazer.BuildConfig
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.about.AboutActivity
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
import com.syvarex.android.polyfazer.utils.form.EditTextEqualsConstraint
import com.syvarex.android.polyfazer.utils.form.EditTextLengthConstraint
import com.syvarex.android.polyfazer.utils.form.Validator
import com.syvarex.android.polyfazer.vehicle.VehicleTemplatePickerActivity
import kotlinx.android.synthetic.main.activity_sign_up.*
import java.util.Locale
import retrofit2.Response

class SignUpActivity : BaseActivity() {

    /**
     * Obtained from ViewModelProvider, so the requests outlive configuration changes, while the
     * observers below are attached again on every onCreate.
     */
    private lateinit var viewModel: SignUpViewModel
    private lateinit var validator: Validator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        shakeEnabled = false

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProvider(this).get(SignUpViewModel::class.java)

        buttonCancel.setOnClickListener {
            finish()
        }

        buttonSignUp.setOnClickListener {
            registerOnBackend()
        }

        // The button starts disabled; only the license checkbox listener below enables it, and the
        // IME Done handler checks the same flag.
        buttonSignUp.isEnabled = false
        buttonSignUp.alpha = DISABLED_BUTTON_ALPHA

        val passwordAgainView = findViewById<TextInputEditText>(R.id.textPasswordAgain)
        // The IME Done action on the last field submits like the button does, so only once the
        // license is accepted. Returning true consumes the action, and any other action falls
        // through to the default.
        passwordAgainView.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (buttonSignUp.isEnabled) registerOnBackend()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        // Email must be non-empty and a valid address. Both password fields must be non-empty and
        // match, and each has a length constraint of 4 that reports the too-short message. Errors
        // appear on the matching input layouts.
        validator = Validator(this)
        validator.addConstraint(
            EditTextConstraint(
                textEmail,
                EditTextConstraint.Type.NOT_EMPTY, textEmailLayout
            )
        )
        validator.addConstraint(
            EditTextConstraint(
                textEmail,
                EditTextConstraint.Type.VALID_EMAIL, textEmailLayout))
        validator.addConstraint(
            EditTextConstraint(
                textPassword,
                EditTextConstraint.Type.NOT_EMPTY, textPasswordLayout
            )
        )
        validator.addConstraint(
            EditTextConstraint(
                textPasswordAgain, EditTextConstraint.Type.NOT_EMPTY,
                textPasswordAgainLayout
            )
        )
        // The mismatch error is shown on the second field's layout, next to where the user retypes
        // the password.
        validator.addConstraint(
            EditTextEqualsConstraint(
                textPassword, textPasswordAgain,
                textPasswordAgainLayout, R.string.error_passwords_dont_match
            )
        )
        validator.addConstraint(
            EditTextLengthConstraint(
                textPassword, 4, textPasswordLayout,
                R.string.error_password_too_short
            )
        )
        validator.addConstraint(
            EditTextLengthConstraint(
                textPasswordAgain,
                4, textPasswordAgainLayout, R.string.error_password_too_short
            )
        )

        buttonTerms.setOnClickListener {
            startActivity(AboutActivity.newIntent(this@SignUpActivity, AboutActivity.AboutPageType.DIRECT_SIGN_UP_TERMS))
        }
        // Checking the box enables the button at full opacity; unchecking disables it and dims it
        // back to DISABLED_BUTTON_ALPHA.
        checkboxLicense.setOnCheckedChangeListener { _, checked ->
            buttonSignUp.isEnabled = checked
            buttonSignUp.alpha = if (checked) 1.0f else DISABLED_BUTTON_ALPHA
        }

        // Hide the background image while the keyboard is shown, fade it back in afterwards
        KeyboardVisibilityHandler().setOnKeyboardVisibilityChangeListener(findViewById(R.id.root),
            object : KeyboardVisibilityHandler.OnKeyboardVisibilityChangeListener {
                override fun onVisible() {
                    findViewById<ImageView>(R.id.background).visibility = View.GONE
                }

                override fun onHidden() {
                    findViewById<ImageView>(R.id.background).also {
                        // Fades in only if onVisible hid it, so an already visible image is not
                        // animated again.
                        if (it.visibility == View.GONE) {
                            it.visibility = View.VISIBLE
                            it.alpha = 0f
                            it.animate().alpha(1f)
                        }
                    }
                }
            })

        // Last step of the chain: it stores the fetched user as the main user and marks the result
        // OK before the dialog appears, so every later exit from this screen still reports
        // success.
        viewModel.getProfileRequest.data.observe(this, object : BaseObserverAdapter<User>(this, loadingSpinner) {
            override fun onSuccess(result: User, response: Response<User>) {
                this@SignUpActivity.context.mainUser = result
                setResult(Activity.RESULT_OK)

                // Fetching the token is asynchronous and only a success listener is attached, so
                // if it fails nothing is registered and no error is shown. The dialog below is
                // shown without waiting for it.
                FirebaseInstanceId.getInstance().instanceId
                    .addOnSuccessListener(OnSuccessListener<InstanceIdResult> { instanceIdResult ->
                        val deviceInfo = DeviceInfo()
                        viewModel.registerFcmRequest.execute(
                            liveDataRepository.notificationRegister(LiveDataRepository.NotificationSetupParams(
                                gcmToken = instanceIdResult.token,
                                deviceID = MyFirebaseMessagingService.getDeviceID(this@SignUpActivity),
                                appVersion = BuildConfig.VERSION_NAME,
                                appVersionCode = BuildConfig.VERSION_CODE,
                                deviceInfo = "${deviceInfo.deviceModel}/${deviceInfo.deviceVendor}/Android ${deviceInfo.deviceAPI}"
                            ))
                        )
                    })

                // Either button finishes this activity. The positive button first opens the
                // vehicle template picker; the negative button sets RESULT_OK again before
                // closing.
                AlertDialog.Builder(this@SignUpActivity)
                    .setIcon(R.drawable.ic_car)
                    .setTitle(R.string.button_add_vehicle)
                    .setMessage(R.string.text_post_registration_vehicle_notice)
                    .setPositiveButton(R.string.button_add_vehicle,
                        DialogInterface.OnClickListener { _, _ ->
                            startActivity(Intent(this@SignUpActivity, VehicleTemplatePickerActivity::class.java))
                            finish()
                        })
                    .setNegativeButton(R.string.button_skip,
                        DialogInterface.OnClickListener { _, _ ->
                            setResult(Activity.RESULT_OK)
                            finish()
                        })
                    .show()
            }
        })

        // Second step: the login response body is Unit, so only its headers are used.
        viewModel.loginRequest.data.observe(this, object : BaseObserverAdapter<Unit>(this, loadingSpinner) {
            override fun onSuccess(result: Unit, response: Response<Unit>) {
                // The token comes from the HEADER_X_AUTH_TOKEN response header and is stored on
                // apiService before the profile request is executed. If the header is missing, the
                // lookup yields null.
                this@SignUpActivity.context.apiService.token = response.headers()[APIService.HEADER_X_AUTH_TOKEN]

                viewModel.getProfileRequest.execute(
                    liveDataRepository.getProfile()
                )
            }
        })

        // First step: on success it logs in with the email and password as the fields hold them at
        // that moment.
        viewModel.signUpRequest.data.observe(this, object : BaseObserverAdapter<Boolean>(this, loadingSpinner) {
            override fun onSuccess(result: Boolean, response: Response<Boolean>) {
                viewModel.loginRequest.execute(
                    liveDataRepository.login(
                        username = textEmail.text.toString(),
                        password = textPassword.text.toString()
                    )
                )
            }

            // A duplicate-email error is shown on the email field, which takes focus, and true is
            // returned without calling the base handler. Every other error goes to super.onError.
            override fun onError(error: ErrorResponse, response: Response<Boolean>?): Boolean {
                if (error.containsError("_EMAIL_ALREADY_EXISTS")) {
                    textEmailLayout.error = getString(R.string.error_email_already_exists)
                    textEmail.requestFocus()
                    return true
                }

                return super.onError(error, response)
            }
        })

        // No spinner is passed here, unlike the other three observers, and the only success effect
        // is a debug log.
        viewModel.registerFcmRequest.data.observe(this, object: BaseObserverAdapter<Boolean>(this) {
            override fun onSuccess(result: Boolean, response: Response<Boolean>) {
                Log.d(TAG, "Successfully registered for FCM")
            }
        })
    }

    /**
     * Hides the keyboard, then runs every constraint; nothing is sent unless validate() returns
     * true.
     */
    private fun registerOnBackend() {
        KeyboardVisibilityHandler.hideKeyboard(this, textEmail)
        if (validator.validate()) {
            viewModel.signUpRequest.execute(
                liveDataRepository.signUp(
                    LiveDataRepository.SignUpParams(
                        username = textEmail.text.toString(),
                        password = textPassword.text.toString(),
                        agreeToMarketing = checkboxSpam.isChecked,
                        locale = Locale.getDefault().language
                    )
                ),
                forceCacheReload = true
            )
        }
    }

    /**
     * Holds one request per step of the chain, each created with the same (this, true, false)
     * arguments.
     */
    class SignUpViewModel : LiveDataRequestViewModel() {
        val getProfileRequest: LiveDataRequest<User> = LiveDataRequest(this, true, false)
        val loginRequest: LiveDataRequest<Unit> = LiveDataRequest(this, true, false)
        val signUpRequest: LiveDataRequest<Boolean> = LiveDataRequest(this, true, false)
        val registerFcmRequest: LiveDataRequest<Boolean> = LiveDataRequest(this, true, false)
    }

    companion object {
        /**
         * Opacity of the sign-up button while it is disabled; enabled it is 1.0.
         */
        private const val DISABLED_BUTTON_ALPHA = 0.3f
    }
}
