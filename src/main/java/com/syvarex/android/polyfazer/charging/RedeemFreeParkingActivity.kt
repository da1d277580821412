/*
 * Lets the user redeem free parking for a charging record by typing or scanning a ticket code and
 * sending it with the record id. onCreate wires everything: it dismisses the notification that
 * opened the screen, requires a non-empty code, and sets up the scan and send buttons. Scanning
 * may first ask for camera permission, whose grant in onRequestPermissionsResult starts the
 * scanner, and onActivityResult then copies the scanned text into the code field. Sending runs a
 * request held in a ViewModel; its observer turns known server error codes into toasts and shows a
 * dialog that closes the screen on success.
 */
package com.syvarex.android.polyfazer.charging

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.core.BaseActivity
import com.syvarex.android.polyfazer.model.RedeemFreeParkingResponse
import com.syvarex.android.polyfazer.net.core.ErrorResponse
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter
import com.syvarex.android.polyfazer.net.livedata.LiveDataRepository
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequestViewModel
import com.syvarex.android.polyfazer.utils.KeyboardVisibilityHandler
import com.syvarex.android.polyfazer.utils.QRCodeUtils
import com.syvarex.android.polyfazer.utils.TextUtils
import com.syvarex.android.polyfazer.utils.ToastHandler
import com.syvarex.android.polyfazer.utils.form.EditTextConstraint
import com.syvarex.android.polyfazer.utils.form.Validator

import kotlinx.android.synthetic.main.activity_redeem_free_parking.*

import retrofit2.Response

class RedeemFreeParkingActivity : BaseActivity() {

    companion object {

        private const val EXTRA_CDR_ID = "extra_cdr_id"

        private const val EXTRA_NOTIFICATION_ID = "extra_notification_id"

        private const val REQUEST_CODE_CAMERA = 506

        /**
         * The notification id is stored only when given, so onCreate reads a missing one as -1 and
         * cancels nothing; the record id is always stored.
         */
        fun newIntent(context: Context, cdrID: Int, notificationID: Int? = null): Intent {
            val intent = Intent(context, RedeemFreeParkingActivity::class.java)
            intent.putExtra(EXTRA_CDR_ID, cdrID)
            if (notificationID != null) {
                intent.putExtra(EXTRA_NOTIFICATION_ID, notificationID)
            }
            return intent
        }

    }

    /**
     * Holds the redeem request in a ViewModel, so the observer set up in onCreate reattaches to
     * the same request after the activity is recreated.
     */
    class RedeemFreeParkingActivityViewModel : LiveDataRequestViewModel() {

        val redeemFreeParkingRequest: LiveDataRequest<RedeemFreeParkingResponse> =
                LiveDataRequest(this)
    }

    private lateinit var viewModel: RedeemFreeParkingActivityViewModel

    private lateinit var validator: Validator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_redeem_free_parking)

        shakeEnabled = false

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProvider(this).get(RedeemFreeParkingActivityViewModel::class.java)

        // A missing record id reads as -1 and is passed to the request unchanged.
        val cdrId = intent.getIntExtra(EXTRA_CDR_ID, -1)
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1)

        // Removes the notification that launched this screen; for example an extra of 3 cancels
        // notification 3, while a missing extra gives -1 and is skipped.
        if (notificationId >= 0) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(notificationId)
        }

        // The only rule is that textCode is not empty; validate() in the send listener gates the
        // request on it, and the constraint is tied to textCodeLayout as well as the field.
        validator = Validator(this)
        validator.addConstraint(
                EditTextConstraint(
                        textCode,
                        EditTextConstraint.Type.NOT_EMPTY, textCodeLayout
                )
        )

        buttonScan.setOnClickListener {
            // Without camera permission the scan is deferred: the request result arrives in
            // onRequestPermissionsResult, which starts the scan only if the permission was
            // granted.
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

        buttonSend.setOnClickListener {
            if (validator.validate()) {
                // Sends the current field text with the record id read in onCreate.
                viewModel.redeemFreeParkingRequest.execute(
                        liveDataRepository.redeemFreeParking(
                                LiveDataRepository.RedeemFreeParkingParams(
                                        textCode.text.toString(),
                                        cdrId
                                )
                        ), true
                )
            }
        }

        // The observer is bound to this activity's lifecycle, and the base adapter is given
        // loadingSpinner to use while the request runs.
        viewModel.redeemFreeParkingRequest.data.observe(
                this,
                object : BaseObserverAdapter<RedeemFreeParkingResponse>(
                        this,
                        loadingSpinner
                ) {

                    override fun onStarted() {
                        super.onStarted()
                        // Closes the keyboard over textCode as soon as a request starts, after the
                        // base start handling.
                        KeyboardVisibilityHandler.hideKeyboard(
                                this@RedeemFreeParkingActivity,
                                textCode
                        )
                    }

                    override fun onError(
                            error: ErrorResponse,
                            response: Response<RedeemFreeParkingResponse>?
                    ): Boolean {
                        // The codes are checked in this order and the first match picks the toast;
                        // a match returns true, while any other error falls through to the base
                        // adapter's handling.
                        if (error.containsError("_ORDER_NOT_ELIGIBLE")) {
                            ToastHandler.makeShort(
                                    this@RedeemFreeParkingActivity,
                                    R.string.toast_free_parking_not_eligible
                            )
                        } else if (error.containsError("_ALREADY_REDEEMED")) {
                            ToastHandler.makeShort(
                                    this@RedeemFreeParkingActivity,
                                    R.string.toast_free_parking_already_redeemed
                            )
                        } else if (error.containsError("_INVALID_TICKET_CODE")) {
                            ToastHandler.makeShort(
                                    this@RedeemFreeParkingActivity,
                                    R.string.toast_free_parking_invalid_code
                            )
                        } else {
                            return super.onError(error, response)
                        }

                        return true
                    }

                    override fun onSuccess(
                            result: RedeemFreeParkingResponse,
                            response: Response<RedeemFreeParkingResponse>
                    ) {
                        // A response that arrives but reports success false is passed to
                        // onRequestError with an empty ErrorResponse instead of showing the
                        // success dialog.
                        if (!result.success) {
                            onRequestError(ErrorResponse(), response)
                        } else {
                            // Tapping OK finishes the activity, so the user leaves this screen
                            // only after acknowledging the redemption.
                            AlertDialog.Builder(this@RedeemFreeParkingActivity)
                                    .setTitle(R.string.toast_free_parking_redeemed)
                                    .setPositiveButton(
                                            R.string.button_ok,
                                            DialogInterface.OnClickListener { dialog, which -> finish() })
                                    .setMessage(R.string.text_redeem_free_parking_success).show()
                        }
                    }
                })
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Acts only on this screen's request code and a non-empty result array, which Android
        // leaves empty when the request is interrupted; a denial does nothing, and the user can
        // tap scan again.
        if (requestCode == REQUEST_CODE_CAMERA && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            QRCodeUtils.initiateScan(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result goes through finishScan; a null result or empty contents leaves
        // whatever the user typed in textCode unchanged.
        val scanResult = QRCodeUtils.finishScan(requestCode, resultCode, data)
        if (scanResult != null && TextUtils.isNotNullOrEmpty(scanResult.contents)) {
            textCode.setText(scanResult.contents)
        }
    }
}
