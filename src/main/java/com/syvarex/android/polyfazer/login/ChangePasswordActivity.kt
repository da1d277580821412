/*
 * Drives a password-change screen where three required fields are checked by a Validator, the new
 * password is compared with its repeat, and only then a change request from the repository is run
 * through a request held in a ViewModel. The ViewModel keeps that request's live data across
 * activity recreation, and one observer attached in onCreate reacts to its start, error and
 * success. onCreate must run before changePassword, since it sets both lateinit fields. An
 * invalid-credentials error is shown on the old-password field, and any other error goes to the
 * adapter's own handling.
 */
package com.syvarex.android.polyfazer.login

import android.os.Bundle
import android.widget.Button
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
import com.syvarex.android.polyfazer.utils.ToastHandler
import com.syvarex.android.polyfazer.utils.form.EditTextConstraint
import com.syvarex.android.polyfazer.utils.form.Validator
import com.syvarex.android.polyfazer.views.LoadingSpinner
import retrofit2.Response

/**
 * Lets the user change their password to a new one.
 */
class ChangePasswordActivity : BaseActivity() {
    /**
     * Comes from ViewModelProvider, so a recreated activity gets the same instance and the same
     * request state.
     */
    private lateinit var viewModel: ChangePasswordViewModel
    private lateinit var validator: Validator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProvider(this).get(ChangePasswordViewModel::class.java)
        // The constraints only reject empty fields; the match between new password and repeat is
        // checked separately in changePassword.
        validator = Validator(this).apply {
            addConstraint(EditTextConstraint(
                editText = findViewById<TextInputEditText>(R.id.textPasswordOld),
                type = EditTextConstraint.Type.NOT_EMPTY,
                textInputLayout = findViewById<TextInputLayout>(R.id.textPasswordOldLayout)))
            addConstraint(EditTextConstraint(
                editText = findViewById<TextInputEditText>(R.id.textPassword),
                type = EditTextConstraint.Type.NOT_EMPTY,
                textInputLayout = findViewById<TextInputLayout>(R.id.textPasswordLayout)))
            addConstraint(EditTextConstraint(
                editText = findViewById<TextInputEditText>(R.id.textPasswordAgain),
                type = EditTextConstraint.Type.NOT_EMPTY,
                textInputLayout = findViewById<TextInputLayout>(R.id.textPasswordAgainLayout)))
        }

        findViewById<Button>(R.id.buttonCancel).setOnClickListener { finish() }
        findViewById<Button>(R.id.buttonChangePassword).setOnClickListener { changePassword() }

        // Add live-data observers
        viewModel.changePasswordRequest.data.observe(this, object : BaseObserverAdapter<Boolean>(
                this, findViewById<LoadingSpinner>(R.id.loadingSpinner)) {
            // Calls super first so the adapter's own start handling (it was given the loading
            // spinner) still runs, then hides the keyboard that was opened for the password
            // fields.
            override fun onStarted() {
                super.onStarted()
                KeyboardVisibilityHandler.hideKeyboard(
                        this@ChangePasswordActivity, findViewById<TextInputEditText>(R.id.textPassword))
            }

            // Returns true after marking the old-password field itself; for any other error the
            // result of super's handling is returned unchanged.
            override fun onError(error: ErrorResponse, response: Response<Boolean>?): Boolean {
                return when {
                    error.containsError("_INVALID_CREDENTIALS") -> {
                        // The entered old password was incorrect.
                        findViewById<TextInputLayout>(R.id.textPasswordOldLayout).run {
                            this.error = getString(R.string.error_incorrect_password)
                            // Focus moves to the wrong field so the user can retype it directly.
                            this@ChangePasswordActivity.findViewById<TextInputEditText>(R.id.textPasswordOld).requestFocus()
                        }
                        true
                    }
                    else -> super.onError(error, response)
                }
            }

            override fun onSuccess(result: Boolean, response: Response<Boolean>) {
                // finish() only schedules closing, so the activity is still usable as the toast's
                // context on the next line.
                finish()
                ToastHandler.makeShort(this@ChangePasswordActivity, R.string.toast_password_changed)
            }
        })
    }

    /**
     * Runs on each button tap: validation, then the equality check, then the request; any failed
     * step returns before a request is made.
     */
    private fun changePassword() {
        if (!validator.validate()) return // Stop if validation fails
        // Check if entered passwords are the same
        val password = findViewById<TextInputEditText>(R.id.textPassword).text.toString()
        val passwordAgain = findViewById<TextInputEditText>(R.id.textPasswordAgain).text.toString()
        // For example "abc1" against "abc2" puts the mismatch error on the repeat field and sends
        // nothing; the old password is read only after this passes, and the request is executed
        // with forceCacheReload set to true.
        if (password != passwordAgain) {
            findViewById<TextInputLayout>(R.id.textPasswordAgainLayout).run {
                error = getString(R.string.error_passwords_dont_match)
                this@ChangePasswordActivity.findViewById<TextInputEditText>(R.id.textPasswordAgain).requestFocus()
            }
            return
        }
        // Attempt to change the password to the entered one
        viewModel.changePasswordRequest.execute(
                request = liveDataRepository.changePassword(LiveDataRepository.ChangePasswordParams(
                        oldPassword = findViewById<TextInputEditText>(R.id.textPasswordOld).text.toString(),
                        newPassword = password)),
                forceCacheReload = true)
    }

    class ChangePasswordViewModel : LiveDataRequestViewModel() {
        /**
         * Bound to this view model, so the request's data lives as long as the view model does
         * rather than the activity.
         */
        val changePasswordRequest = LiveDataRequest<Boolean>(this)
    }
}
