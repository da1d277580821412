/*
 * Lets the user request a password reset for an email address and reports the outcome in dialogs.
 * Tapping the reset button runs the validator over the email field, and only if it passes does it
 * start the view model's request. An observer on that request's data hides the keyboard when the
 * request starts. It shows a dedicated dialog for the too-many-attempts error and hands every
 * other error to the base adapter. On success it shows a dialog that closes the screen when
 * dismissed.
 */
package com.syvarex.android.polyfazer.login

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.core.BaseActivity
import com.syvarex.android.polyfazer.net.core.ErrorResponse
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter
import com.syvarex.android.polyfazer.net.livedata.LiveDataRepository
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequestViewModel
import com.syvarex.android.polyfazer.utils.KeyboardVisibilityHandler
import com.syvarex.android.polyfazer.utils.form.EditTextConstraint
import com.syvarex.android.polyfazer.utils.form.Validator

import retrofit2.Response

class LostPasswordActivity : BaseActivity() {
    private lateinit var viewModel: LostPasswordViewModel
    private lateinit var validator: Validator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lost_password)
        shakeEnabled = false

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The provider is scoped to this activity, so the same view model and its pending request
        // are returned when the activity is recreated.
        viewModel = ViewModelProvider(this).get(LostPasswordViewModel::class.java)

        findViewById<Button>(R.id.buttonCancel).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.buttonResetPassword).setOnClickListener {
            // validator is assigned further down in onCreate, after this listener is registered;
            // that is fine because a click can only run after onCreate has returned. When any
            // constraint fails, validate() returns false and no request is sent.
            if (validator.validate()) {
                // start request
                viewModel.resetPasswordRequest.execute(liveDataRepository.resetPassword(LiveDataRepository.ResetPasswordParams(findViewById<TextView>(R.id.textEmail).text.toString())), true)
            }
        }

        validator = Validator(this)
        // Both constraints target the same field and error layout, checked in order: first that
        // the field is not empty, then that it is a valid email.
        validator.addConstraint(EditTextConstraint(findViewById<TextInputEditText>(R.id.textEmail), EditTextConstraint.Type.NOT_EMPTY, findViewById<TextInputLayout>(R.id.textEmailLayout)))
        validator.addConstraint(EditTextConstraint(findViewById<TextInputEditText>(R.id.textEmail), EditTextConstraint.Type.VALID_EMAIL, findViewById<TextInputLayout>(R.id.textEmailLayout)))

        // The observer is tied to this activity's lifecycle, so callbacks stop once it is
        // destroyed; the loading spinner is handed to the base adapter.
        viewModel.resetPasswordRequest.data.observe(this, object : BaseObserverAdapter<Boolean>(this, findViewById(R.id.loadingSpinner)) {
            override fun onStarted() {
                super.onStarted()
                KeyboardVisibilityHandler.hideKeyboard(this@LostPasswordActivity, findViewById(R.id.textEmail))
            }
            override fun onError(error: ErrorResponse, response: Response<Boolean>?): Boolean {
                // Returns true after showing its own dialog instead of calling super.onError, so
                // this error code gets only this dialog; all other errors fall through to the base
                // handling.
                if (error.containsError("_TOO_MANY_RESET_ATTEMPTS")) {
                    AlertDialog.Builder(this@LostPasswordActivity)
                        .setPositiveButton(R.string.button_ok, null)
                        .setTitle(R.string.error_generic_error)
                        .setMessage(R.string.password_reset_too_many_attempts_message)
                        .setCancelable(true)
                        .show()
                    return true
                }
                return super.onError(error, response)
            }

            // The OK button and cancelling (back key or outside touch, allowed by setCancelable)
            // both finish the activity, so any way of dismissing the success dialog leaves the
            // screen.
            override fun onSuccess(result: Boolean, response: Response<Boolean>) {
                AlertDialog.Builder(this@LostPasswordActivity)
                    .setPositiveButton(R.string.button_ok, DialogInterface.OnClickListener { di, i ->
                        finish()
                    })
                    .setCancelable(true)
                    .setOnCancelListener { finish() }
                    .setTitle(R.string.password_reset_success_title)
                    .setMessage(R.string.password_reset_success_message)
                    .show()
            }

        })
    }

    /**
     * Holds the reset request so it outlives configuration changes; the request is given this view
     * model as its owner.
     */
    class LostPasswordViewModel() : LiveDataRequestViewModel() {
        val resetPasswordRequest = LiveDataRequest<Boolean>(this)
    }
}
