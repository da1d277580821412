/*
 * Runs a sign-up screen where the user must accept a license before a button either opens the
 * payment-method screen directly, for temporary users, or starts a chain of three requests: direct
 * sign-up, login with the returned credentials, then a profile fetch. Each request lives in the
 * nested view model, and its observer starts the next one on success, so the order is fixed. The
 * login step stores the auth token from a response header before the profile call, and the profile
 * result replaces the shared main user. An intent extra decides whether the flow ends after the
 * profile or continues to adding a payment method. Success is reported only as RESULT_OK, and
 * leaving via Up or Back logs out.
 */
package com.syvarex.android.polyfazer.payment.direct

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.lifecycle.ViewModelProvider

import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.about.AboutActivity
import com.syvarex.android.polyfazer.core.BaseActivity
import com.syvarex.android.polyfazer.model.LoginResponse
import com.syvarex.android.polyfazer.model.User
import com.syvarex.android.polyfazer.net.core.ErrorResponse
import com.syvarex.android.polyfazer.net.livedata.APIService
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter
import com.syvarex.android.polyfazer.net.livedata.LiveDataRepository
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequestViewModel
import com.syvarex.android.polyfazer.payment.AddCsobPaymentMethodActivity

import java.util.Locale

import kotlin.Unit

import kotlinx.android.synthetic.main.activity_direct_sign_up.*

import retrofit2.Response

class DirectSignUpActivity : BaseActivity() {

    companion object {

        /**
         * Both routes to the payment screen use this code, so any OK result from that screen ends
         * this activity with OK.
         */
        private const val REQUEST_CODE_ADD_PAYMENT_METHOD = 654
        private const val EXTRA_PAYMENT_REQUIRED = "payment_required"

        /**
         * Passing false makes the flow finish right after the profile is loaded and relabels the
         * button to confirm.
         */
        fun newIntent(context: Context, paymentRequired: Boolean = true): Intent {
            return Intent(context, DirectSignUpActivity::class.java).apply {
                putExtra(EXTRA_PAYMENT_REQUIRED, paymentRequired)
            }
        }
    }

    private lateinit var viewModel: DirectSignUpViewModel

    /**
     * Read from the intent in onCreate; stays true when the extra is absent.
     */
    private var paymentRequired = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_direct_sign_up)

        viewModel = ViewModelProvider(this).get(DirectSignUpViewModel::class.java)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        shakeEnabled = false

        paymentRequired = intent.getBooleanExtra(EXTRA_PAYMENT_REQUIRED, true)

        buttonTerms.setOnClickListener {
            startActivity(AboutActivity.newIntent(this, AboutActivity.AboutPageType.DIRECT_SIGN_UP_TERMS))
        }
        // Checking the license is the only way the button becomes enabled; unchecking disables and
        // dims it again.
        checkboxLicense.setOnCheckedChangeListener { _, checked ->
            buttonAddPaymentMethod.isEnabled = checked
            buttonAddPaymentMethod.alpha = if (checked) 1f else 0.3f
        }
        buttonAddPaymentMethod.setOnClickListener {
            // Temporary users skip the request chain and go straight to adding a payment method;
            // paymentRequired is not consulted on this path.
            if (mainUser.role == User.Role.TEMPORARY_USER) {
                startActivityForResult(
                    Intent(this, AddCsobPaymentMethodActivity::class.java),
                    REQUEST_CODE_ADD_PAYMENT_METHOD
                )
            } else {
                // Starts the chain, sending the device language code, for example "en".
                viewModel.directSignUpRequest.execute(
                    liveDataRepository.directSignUp(
                        LiveDataRepository.DirectSignUpParams(Locale.getDefault().language)
                    )
                )
            }
        }
        // Disabled until the license checkbox is checked
        buttonAddPaymentMethod.isEnabled = false
        buttonAddPaymentMethod.alpha = 0.3f

        if (!paymentRequired) {
            buttonAddPaymentMethod.setText(R.string.confirm)
        }

        viewModel.directSignUpRequest.data.observe(this, object : BaseObserverAdapter<LoginResponse>(this, loadingSpinner) {

            // Any failure in this step closes the screen, then defers to the base adapter's
            // handling and passes its result through.
            override fun onError(error: ErrorResponse, response: Response<LoginResponse>?): Boolean {
                finish()
                return super.onError(error, response)
            }

            override fun onSuccess(result: LoginResponse, response: Response<LoginResponse>) {
                // The sign-up response carries an email and password that are used at once to log
                // in.
                viewModel.loginRequest.execute(liveDataRepository.login(
                    result.email,
                    result.password
                ))
            }
        })

        viewModel.loginRequest.data.observe(this, object : BaseObserverAdapter<Unit>(this, loadingSpinner) {

            override fun onError(error: ErrorResponse, response: Response<Unit>?): Boolean {
                finish()
                return super.onError(error, response)
            }

            override fun onSuccess(result: Unit, response: Response<Unit>) {

                // The token must be stored before the profile request is issued below; if the
                // header is missing, the token becomes null.
                this@DirectSignUpActivity.context.apiService.token = response.headers()[APIService.HEADER_X_AUTH_TOKEN]

                viewModel.getProfileRequest.execute(liveDataRepository.getProfile())
            }
        })

        viewModel.getProfileRequest.data.observe(this, object : BaseObserverAdapter<User>(this, loadingSpinner) {

            // Unlike the earlier steps, a profile failure also calls logout, because a token is
            // already stored at this point.
            override fun onError(error: ErrorResponse, response: Response<User>?): Boolean {
                logout()
                finish()
                return super.onError(error, response)
            }

            override fun onSuccess(result: User, response: Response<User>) {
                // Replaces the main user shared through the context, so later screens see the
                // newly signed-up account.
                this@DirectSignUpActivity.context.mainUser = result

                if (!paymentRequired) {
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    startActivityForResult(
                        Intent(this@DirectSignUpActivity, AddCsobPaymentMethodActivity::class.java),
                        REQUEST_CODE_ADD_PAYMENT_METHOD
                    )
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any other result, such as a cancel, leaves the user on this screen to try again.
        if (requestCode == REQUEST_CODE_ADD_PAYMENT_METHOD && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Up logs out first, then falls through to the base handling.
        if (item.itemId == android.R.id.home) {
            logout()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        logout()
    }

    class DirectSignUpViewModel : LiveDataRequestViewModel() {

        val directSignUpRequest = LiveDataRequest<LoginResponse>(this, true, false)
        val loginRequest = LiveDataRequest<Unit>(this, true, false)
        val getProfileRequest = LiveDataRequest<User>(this, true, false)
    }
}
