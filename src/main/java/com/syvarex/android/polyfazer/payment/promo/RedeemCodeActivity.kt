/*
 * Lets the user redeem a promo code, either typed in or scanned from a QR code, and reports the
 * server's answer. onCreate wires the buttons, a NOT_EMPTY check on the code field and an observer
 * on the view model's redeem request. redeemCode validates the field and executes the request, and
 * the observer either toasts success, sets RESULT_OK and finishes, or maps known server error keys
 * to toasts. Scanning runs through a camera permission check, onRequestPermissionsResult and
 * onActivityResult, and only fills the code field, so the user must still press confirm.
 */
package com.syvarex.android.polyfazer.payment.promo

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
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
import com.syvarex.android.polyfazer.utils.QRCodeUtils
import com.syvarex.android.polyfazer.utils.TextUtils
import com.syvarex.android.polyfazer.utils.ToastHandler
import com.syvarex.android.polyfazer.utils.form.EditTextConstraint
import com.syvarex.android.polyfazer.utils.form.Validator
import com.syvarex.android.polyfazer.views.LoadingSpinner

import retrofit2.Response

class RedeemCodeActivity : BaseActivity() {
    private lateinit var validator: Validator
    companion object {
        /**
         * Passed with the camera permission request and compared in onRequestPermissionsResult, so
         * only this request's answer starts a scan.
         */
        private const val REQUEST_CODE_CAMERA = 509
    }

    private lateinit var viewModel: RedeemVoucherViewModel

    /**
     * The request lives in a ViewModel from ViewModelProvider, so it outlasts configuration
     * changes of the activity.
     */
    class RedeemVoucherViewModel : LiveDataRequestViewModel() {
        val redeemRequest = LiveDataRequest<Boolean>(this, true, false)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reddem_code)

        shakeEnabled = false

        viewModel = ViewModelProvider(this).get(RedeemVoucherViewModel::class.java)

        findViewById<Button>(R.id.buttonConfirmCreditCard).setOnClickListener { redeemCode() }
        findViewById<Button>(R.id.buttonCancel).setOnClickListener { finish() }

        // Without camera permission the scan is deferred: the permission is requested and
        // onRequestPermissionsResult starts the scan once it is granted; with permission it starts
        // at once.
        findViewById<ImageView>(R.id.buttonScan).setOnClickListener {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.CAMERA),
                    REQUEST_CODE_CAMERA
                )
            } else {
                QRCodeUtils.initiateScan(this)
            }
        }
        // Returning true consumes the long press, so the hint toast shows without the click
        // listener also starting a scan.
        findViewById<ImageView>(R.id.buttonScan).setOnLongClickListener {
            ToastHandler.makeShort(this@RedeemCodeActivity, R.string.hint_scan_promo_qr)
            true
        }

        // redeemCode calls validate() first and sends nothing when it fails, so an empty code
        // field never issues a request.
        validator = Validator(this)
        validator.addConstraint(
            EditTextConstraint(
                findViewById<TextInputEditText>(
                    R.id.textCode
                ), EditTextConstraint.Type.NOT_EMPTY, findViewById<TextInputLayout>(R.id.textCodeLayout)
            )
        )

        // The adapter receives the loading spinner together with this activity, and results of the
        // request made in redeemCode arrive here.
        viewModel.redeemRequest.data.observe(this, object : BaseObserverAdapter<Boolean>(
            this,
            findViewById<LoadingSpinner>(R.id.loadingSpinner)
        ) {
            // The caller sees RESULT_OK only on a successful redeem; cancelling just finishes.
            override fun onSuccess(result: Boolean, response: Response<Boolean>) {
                Toast.makeText(this@RedeemCodeActivity, R.string.promo_code_redeem_success, Toast.LENGTH_LONG).show()
                setResult(RESULT_OK)
                finish()
            }

            // An already redeemed code gets its own message, while the listed keys for too short,
            // invalid or expired, unknown and any exceeded quota share one invalid-code message.
            // Both return true after their toast, and any other error goes to the base adapter's
            // onError.
            override fun onError(error: ErrorResponse, response: Response<Boolean>?): Boolean {
                if (error.containsError("_CODE_ALREADY_REDEEMED")) {
                    ToastHandler.makeShort(this@RedeemCodeActivity, R.string.error_promo_code_already_redeemed)
                    return true
                }
                else if (error.containsError(
                        "_API_ERROR_PARAMETER_IS_TOO_SHORT",
                        "_CODE_INVALID_OR_EXPIRED",
                        "_NO_SUCH_ENTITY",
                        "_CODE_USAGE_QUOTA_EXCEEDED",
                        "_CODE_USER_QUOTA_EXCEEDED",
                        "_CODE_ENERGY_QUOTA_EXCEEDED",
                        "_CODE_AMOUNT_QUOTA_EXCEEDED"
                    )
                ) {
                    ToastHandler.makeShort(this@RedeemCodeActivity, R.string.error_promo_code_invalid)
                    return true
                }
                return super.onError(error, response)
            }
        })
    }

    private fun redeemCode() {
        if (!validator.validate()) return

        // Clears text left in textError before a new attempt.
        findViewById<TextView>(R.id.textError).text = ""

        // The field's text is sent exactly as typed, with no trimming.
        viewModel.redeemRequest
            .execute(
                liveDataRepository
                    .redeemPromoCode(
                        LiveDataRepository.RedeemPromoCodeParams(
                            findViewById<TextInputEditText>(R.id.textCode).text.toString()
                        )
                    )
            )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A request answered with an empty grantResults array, or with the permission denied, does
        // nothing.
        if (requestCode == REQUEST_CODE_CAMERA && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            QRCodeUtils.initiateScan(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // finishScan sees every activity result, and a null return leaves the screen unchanged.
        val result = QRCodeUtils.finishScan(requestCode, resultCode, data)

        if (result != null) {
            // Non-empty contents replace whatever was typed without redeeming it, and null or
            // empty contents give an invalid QR toast.
            if (TextUtils.isNotNullOrEmpty(result.contents)) {
                findViewById<TextInputEditText>(R.id.textCode).setText(result.contents)
            } else {
                ToastHandler.makeShort(this, R.string.error_invalid_qr_code)
            }
        }
    }
}
