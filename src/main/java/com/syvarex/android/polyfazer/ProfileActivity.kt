/*
 * Lets the user view and edit their profile and manage a stored payment card. onResume fetches the
 * profile each time the screen comes back. That result becomes mainUser and fills the email label
 * and six edit fields. Each edit compares the fields with mainUser to enable or disable Save. Save
 * writes the fields onto the user and sends an update, then fetches the profile again. The three
 * requests live in ProfileViewModel, and onCreate attaches their observers before onResume first
 * runs getProfileRequest.
 */
package com.syvarex.android.polyfazer

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.syvarex.android.polyfazer.core.BaseActivity
import com.syvarex.android.polyfazer.login.ChangePasswordActivity
import com.syvarex.android.polyfazer.model.User
import com.syvarex.android.polyfazer.net.core.ErrorResponse
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter
import com.syvarex.android.polyfazer.net.livedata.LiveDataRepository
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequestViewModel
import com.syvarex.android.polyfazer.payment.AddCsobPaymentMethodActivity
import com.syvarex.android.polyfazer.utils.KeyboardVisibilityHandler
import com.syvarex.android.polyfazer.utils.TextUtils
import com.syvarex.android.polyfazer.utils.TextWatcherAdapter
import com.syvarex.android.polyfazer.utils.ToastHandler

import retrofit2.Response

class ProfileActivity : BaseActivity() {
    private lateinit var viewModel: ProfileViewModel

    companion object {
        /**
         * Sent with the add-card activity and matched in onActivityResult, so only that activity's
         * result refreshes the card section.
         */
        private const val REQUEST_CODE_ADD_PAYMENT_METHOD = 654
    }

    /**
     * One watcher is shared by all six profile fields, so any keystroke in any of them re-runs the
     * full comparison in checkChanges.
     */
    private val profileFieldWatcher = object : TextWatcherAdapter() {
        override fun afterTextChanged(editable: Editable) {
            checkChanges()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Taken from ViewModelProvider, so the requests and their LiveData outlast configuration
        // changes, and the observers below are attached to them again each time.
        viewModel = ViewModelProvider(this).get(ProfileViewModel::class.java)

        findViewById<EditText>(R.id.textName).addTextChangedListener(profileFieldWatcher)
        findViewById<EditText>(R.id.textPhone).addTextChangedListener(profileFieldWatcher)
        findViewById<EditText>(R.id.textAddress).addTextChangedListener(profileFieldWatcher)
        findViewById<EditText>(R.id.textTaxId).addTextChangedListener(profileFieldWatcher)
        findViewById<EditText>(R.id.textRegistrationId).addTextChangedListener(profileFieldWatcher)
        findViewById<EditText>(R.id.textCompanyName).addTextChangedListener(profileFieldWatcher)
        // Save starts disabled until checkChanges sees a difference or a profile load finishes.
        findViewById<Button>(R.id.buttonSave).also {
            it.isEnabled = false
        }

        findViewById<Button>(R.id.buttonSave).setOnClickListener {
            // Copies the six field texts onto the user obtained from mainUser, then sends that
            // user as UpdateProfileParams.
            val mainUser = this.mainUser
            mainUser.fullName = findViewById<EditText>(R.id.textName).text.toString()
            mainUser.phoneNumber = findViewById<EditText>(R.id.textPhone).text.toString()
            mainUser.address = findViewById<EditText>(R.id.textAddress).text.toString()
            mainUser.taxIDNumber = findViewById<EditText>(R.id.textTaxId).text.toString()
            mainUser.companyIDNumber = findViewById<EditText>(R.id.textRegistrationId).text.toString()
            mainUser.companyName = findViewById<EditText>(R.id.textCompanyName).text.toString()

            viewModel.updateProfileRequest.execute(
                liveDataRepository.updateProfile(
                    LiveDataRepository.UpdateProfileParams(
                        mainUser
                    )
                )
            )
        }
        findViewById<Button>(R.id.buttonChangePassword).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    ChangePasswordActivity::class.java
                )
            )
        }
        findViewById<Button>(R.id.buttonAddPaymentMethod).setOnClickListener {
            startActivityForResult(
                Intent(
                    this,
                    AddCsobPaymentMethodActivity::class.java
                ), REQUEST_CODE_ADD_PAYMENT_METHOD
            )
        }
        findViewById<Button>(R.id.buttonRemovePaymentMethod).setOnClickListener {
            // Removal needs confirmation. Only the OK button runs the request, and cancel or back
            // leaves the card alone.
            AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle(R.string.button_remove_card)
                .setMessage(R.string.text_dialog_remove_card)
                .setPositiveButton(R.string.ok) { _, _ ->
                    viewModel.removePaymentMethodRequest.execute(liveDataRepository.paymentMethodRemove())
                }
                .setNegativeButton(R.string.button_cancel, null)
                .show()
        }

        viewModel.updateProfileRequest.data.observe(this, object : BaseObserverAdapter<Boolean>(
            this,
            findViewById(R.id.loadingSpinner)
        ) {
            // Hides the keyboard when the update starts, using the name field as the view that
            // supplies the window.
            override fun onStarted() {
                super.onStarted()
                KeyboardVisibilityHandler.hideKeyboard(
                    this@ProfileActivity,
                    findViewById(R.id.textName)
                )
            }

            // Fetches the profile again so the fields show what the server stored. Save is then
            // disabled with the same 0.3 alpha that checkChanges uses for "no changes".
            override fun onSuccess(result: Boolean, response: Response<Boolean>) {
                viewModel.getProfileRequest.execute(liveDataRepository.getProfile(), true)

                findViewById<View>(R.id.buttonSave).also {
                    it.alpha = 0.3f
                    it.isEnabled = false
                }
            }
        })

        viewModel.removePaymentMethodRequest.data.observe(this, object :
            BaseObserverAdapter<Boolean>(this, findViewById(R.id.loadingSpinner)) {
            // Returning true marks the error as handled here. Only errors other than the two codes
            // below reach the base adapter's default handling.
            override fun onError(error: ErrorResponse, response: Response<Boolean>?): Boolean {
                if (error.containsError("_CANNOT_REMOVE_DURING_CHARGING")) {
                    ToastHandler.makeShort(
                        this@ProfileActivity,
                        R.string.error_cannot_remove_card_during_charging
                    )
                } else if (error.containsError("_NO_SUCH_ENTITY")) {
                    mainUser.setPaymentMethod(this@ProfileActivity.context, null)
                    handleExistingCard()
                } else {
                    return super.onError(error, response)
                }
                return true
            }

            // Clears the local payment method by passing null to setPaymentMethod, then redraws
            // the card section.
            override fun onSuccess(result: Boolean, response: Response<Boolean>) {
                mainUser.setPaymentMethod(this@ProfileActivity, null)
                handleExistingCard()
            }
        })

        viewModel.getProfileRequest.data.observe(this, object : BaseObserverAdapter<User>(
            this,
            findViewById(R.id.loadingSpinner)
        ) {
            override fun onSuccess(result: User, response: Response<User>) {
                // The fetched user replaces mainUser before any setText call, because each setText
                // fires profileFieldWatcher, and checkChanges then compares against this new user.
                this@ProfileActivity.context.mainUser = result
                findViewById<TextView>(R.id.textEmail).also {
                    it.text = mainUser.email
                }
                findViewById<EditText>(R.id.textName).also {
                    it.setText(mainUser.fullName)
                }
                findViewById<EditText>(R.id.textPhone).also {
                    it.setText(mainUser.phoneNumber)
                }
                findViewById<EditText>(R.id.textAddress).also {
                    it.setText(mainUser.address)
                }
                findViewById<EditText>(R.id.textTaxId).also {
                    it.setText(mainUser.taxIDNumber)
                }
                findViewById<EditText>(R.id.textRegistrationId).also {
                    it.setText(mainUser.companyIDNumber)
                }
                findViewById<EditText>(R.id.textCompanyName).also {
                    it.setText(mainUser.companyName)
                }

                handleExistingCard()
            }

            // If the profile can't be loaded, the screen closes, and the error still goes to the
            // base adapter for its usual handling.
            override fun onError(error: ErrorResponse, response: Response<User>?): Boolean {
                finish()
                return super.onError(error, response)
            }

        })
    }

    /**
     * Save is enabled only if at least one field differs from the stored user. A null stored value
     * is passed with "" as the alternative to notNullOrElse. For example, a null phoneNumber and
     * an empty phone field count as no change, while a null phoneNumber and the text "1" count as
     * a change.
     */
    private fun checkChanges() {
        var dataChanged = false

        if (TextUtils.notNullOrElse(
                mainUser.fullName,
                ""
            ) != findViewById<EditText>(R.id.textName).text.toString()
        ) {
            dataChanged = true
        }

        if (TextUtils.notNullOrElse(
                mainUser.phoneNumber,
                ""
            ) != findViewById<EditText>(R.id.textPhone).text.toString()
        ) {
            dataChanged = true
        }

        if (TextUtils.notNullOrElse(
                mainUser.address,
                ""
            ) != findViewById<EditText>(R.id.textAddress).text.toString()
        ) {
            dataChanged = true
        }

        if (TextUtils.notNullOrElse(
                mainUser.taxIDNumber,
                ""
            ) != findViewById<EditText>(R.id.textTaxId).text.toString()
        ) {
            dataChanged = true
        }

        if (TextUtils.notNullOrElse(
                mainUser.companyIDNumber,
                ""
            ) != findViewById<EditText>(R.id.textRegistrationId).text.toString()
        ) {
            dataChanged = true
        }

        if (TextUtils.notNullOrElse(
                mainUser.companyName,
                ""
            ) != findViewById<EditText>(R.id.textCompanyName).text.toString()
        ) {
            dataChanged = true
        }

        // Enabled Save is drawn at full alpha and disabled Save at 0.3.
        findViewById<Button>(R.id.buttonSave).also {
            it.alpha = if (dataChanged) {
                1.0f
            } else {
                0.3f
            }
            it.isEnabled = dataChanged
        }
    }

    /**
     * Runs on every return to the screen, including after the change-password and add-card
     * activities, so the form and card section follow the server's data.
     */
    override fun onResume() {
        super.onResume()
        viewModel.getProfileRequest.execute(liveDataRepository.getProfile(), true)
    }

    /**
     * Shows either the remove button with the card row or the add button, based on
     * mainUser.hasPaymentMethod(). If that check passes but paymentMethod is null, the remove
     * button and row are shown and the card text is left as it was.
     */
    private fun handleExistingCard() {
        if (mainUser.hasPaymentMethod()) {
            findViewById<Button>(R.id.buttonRemovePaymentMethod).also { it.visibility = View.VISIBLE }
            findViewById<Button>(R.id.buttonAddPaymentMethod).also { it.visibility = View.GONE }
            findViewById<LinearLayout>(R.id.containerPaymentMethod).also { it.visibility = View.VISIBLE }

            mainUser.paymentMethod?.also { paymentMethod ->
                findViewById<TextView>(R.id.textPaymentMethod).also {
                    // Shows the masked card number, with the text_credit_card_added string passed
                    // as the alternative when maskedNumber is null.
                    it.text = TextUtils.notNullOrElse(
                        paymentMethod.maskedNumber,
                        getString(R.string.text_credit_card_added)
                    )
                }
            }
        } else {
            findViewById<Button>(R.id.buttonRemovePaymentMethod).also { it.visibility = View.GONE }
            findViewById<Button>(R.id.buttonAddPaymentMethod).also { it.visibility = View.VISIBLE }
            findViewById<LinearLayout>(R.id.containerPaymentMethod).also { it.visibility = View.GONE }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed add leaves the card section unchanged. In either case onResume
        // follows and fetches the profile again.
        if (requestCode == REQUEST_CODE_ADD_PAYMENT_METHOD) {
            if (resultCode == Activity.RESULT_OK) {
                handleExistingCard()
            }
        }
    }

    /**
     * Holds one request per server call, so each has its own LiveData stream and the observers in
     * onCreate stay apart. The update and remove requests take extra constructor flags that
     * getProfileRequest does not.
     */
    class ProfileViewModel : LiveDataRequestViewModel() {
        val getProfileRequest: LiveDataRequest<User> = LiveDataRequest(this)
        val updateProfileRequest: LiveDataRequest<Boolean> =
            LiveDataRequest(this, true, false)
        val removePaymentMethodRequest: LiveDataRequest<Boolean> =
            LiveDataRequest(this, true, false)
    }
}
