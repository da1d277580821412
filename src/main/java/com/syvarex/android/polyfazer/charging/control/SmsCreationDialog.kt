/*
 * Loads premium SMS price tiers for a location's connector, lets the user pick one with a slider,
 * and on OK opens the messaging app with a prefilled message. onCreateDialog reads the location
 * and user ID that newInstance put in the arguments, builds the dialog, attaches an observer and
 * then starts the pricing request. On success the observer stores the tiers in the view model and
 * calls createUI, which sizes the slider and fills the text fields through setValuesFromIndex. The
 * OK handler and the slider listener both read the tiers from the view model. A not-found error or
 * other failures close the dialog.
 */
package com.syvarex.android.polyfazer.charging.control

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider

import com.syvarex.android.polyfazer.CustomApplication
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.model.PremiumPriceList
import com.syvarex.android.polyfazer.model.location.Location
import com.syvarex.android.polyfazer.net.core.ErrorResponse
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter
import com.syvarex.android.polyfazer.net.livedata.LiveDataRepository
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequestViewModel
import com.syvarex.android.polyfazer.widget.SeekBarChangeListenerAdapter
import com.syvarex.android.polyfazer.utils.ToastHandler
import com.syvarex.android.polyfazer.views.LoadingSpinner

import java.text.DecimalFormat
import kotlin.math.min

import retrofit2.Response

class SmsCreationDialog : DialogFragment() {

    private lateinit var location:Location
    private var userID = 0
    private lateinit var viewModel : PremiumSmsViewModel

    private lateinit var slider:SeekBar
    private lateinit var priceField:TextView
    private lateinit var smsAvailabilityText:TextView
    private lateinit var operatorFeeField:TextView
    private lateinit var finalCouponAmountText:TextView

    /**
     * Prints at most two decimals and drops trailing zeros, e.g. 2.5 gives "2.5" and 3.0 gives
     * "3".
     */
    private val decimalFormat = DecimalFormat("##.##")

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        val content = LayoutInflater.from(activity).inflate(R.layout.dialog_create_sms, null, false)

        // Scoped to this fragment, so priceList and the request outlive a configuration change of
        // the dialog.
        viewModel = ViewModelProvider(this).get(PremiumSmsViewModel::class.java)
        location = arguments?.getSerializable(EXTRA_LOCATION) as Location
        userID = arguments?.getInt(EXTRA_USER_ID)?:0
        slider = content.findViewById(R.id.seekBarAmount)
        priceField = content.findViewById(R.id.textPrice)
        smsAvailabilityText = content.findViewById(R.id.textSmsAvailability)
        operatorFeeField = content.findViewById(R.id.textOperatorFeeInfo)
        finalCouponAmountText = content.findViewById(R.id.textFinalCouponAmount)
        val dialog = builder
                .setTitle(R.string.title_dialog_create_sms)
                .setView(content)
                .setPositiveButton(R.string.button_ok) { dialog, which ->
                    val selectedSlider = (dialog as AlertDialog).findViewById<SeekBar>(R.id.seekBarAmount)
                    // Slider max is size-1, so its progress is a valid index once the prices are
                    // loaded; before that, or after a failed load, OK sends nothing.
                    val price = viewModel.priceList.getOrNull(selectedSlider.progress) ?: return@setPositiveButton
                    // Joins user, location, EVSE and connector IDs, e.g. user 7, location 12, EVSE
                    // 3, connector 1 gives "[7,12,3,1]".
                    val emsi = "[${userID},${location.locationID},${location.evse.evseID},${location.evse.connector.connectorID}]"
                    // Keyword, integer price, then the ID tuple, e.g. keyword "CHARGE" with price
                    // 5.0 gives "CHARGE 5 [7,12,3,1]".
                    val sendingSMS = "${price.keyword} ${price.price.toInt()} $emsi"
                    // An sms: URI with ACTION_VIEW opens a messaging app addressed to the tier's
                    // phone number.
                    val smsIntent = Intent(Intent.ACTION_VIEW, Uri.parse("sms:${price.phoneNumber}"))
                    // The body goes under both "sms_body" and EXTRA_TEXT, so apps that read either
                    // key see the text.
                    smsIntent.putExtra(EXTRA_SMS_BODY, sendingSMS)
                    smsIntent.putExtra(Intent.EXTRA_TEXT, sendingSMS)
                    startActivity(smsIntent)
                }
                .setNegativeButton(R.string.button_cancel, null)
                .create()

        // Bound to the fragment's lifecycle; the base adapter also gets the layout's loading
        // spinner.
        viewModel.getPremiumSmsPricing.data.observe(this, object : BaseObserverAdapter<List<PremiumPriceList>>(content.context, content.findViewById<LoadingSpinner>(R.id.view_loading_spinner)) {
            override fun onSuccess(result: List<PremiumPriceList>, response: Response<List<PremiumPriceList>>) {
                // An empty list means no tier exists here; with a context, the dialog shows a
                // toast and closes before createUI runs.
                if (result.isEmpty()) {
                    context?.let {
                        ToastHandler.makeShort(it, R.string.toast_premium_sms_not_available)
                        dismiss()
                        return
                    }
                }
                // Stored before createUI, which reads the list for slider size and texts.
                viewModel.priceList = result
                createUI()
            }

            override fun onError(error: ErrorResponse, response: Response<List<PremiumPriceList>>?): Boolean {
                // A no-such-entity error is shown as "not available" and returns true without
                // calling the base handler.
                if (error.containsError("_NO_SUCH_ENTITY")) {
                    ToastHandler.makeShort(context, R.string.toast_premium_sms_not_available)
                    dismiss()
                    return true
                }
                // Any other error also closes the dialog before the base handler runs.
                dismiss()
                return super.onError(error, response)
            }
        })

        val liveDataRepository = (activity?.applicationContext as CustomApplication).liveDataRepository
        // Started after the observer is attached; a missing EVSE or connector sends connector ID
        // 0.
        viewModel.getPremiumSmsPricing.execute(
                liveDataRepository.getPremiumSMSPricing(
                        LiveDataRepository.GetPremiumSMSPricingParams(
                                location.evse?.connector?.connectorID?:0
                        )
                )
        )
        return dialog
    }

    private fun createUI() {
        // Max of size-1 keeps every progress a valid index, e.g. 3 tiers give positions 0 to 2.
        slider.max = viewModel.priceList.size-1

        if (!viewModel.priceList.isEmpty()) {
            // The first tier's area code fills the availability text.
            val countryCode = viewModel.priceList[0].areaCode
            smsAvailabilityText.text = getString(R.string.text_sms_availability, countryCode)
        }
        // With one tier the start progress stays 0, which is no change and fires no callback, so
        // createUI also calls setValuesFromIndex directly.
        slider.setOnSeekBarChangeListener(object : SeekBarChangeListenerAdapter(){
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                setValuesFromIndex(progress)
            }
        })

        // Select the 2nd element if there is one
        slider.progress = min(1, viewModel.priceList.size-1)

        // Make sure price is set initially
        setValuesFromIndex(slider.progress)
    }

    /**
     * Shows price, coupon amount and operator fee of the tier at index; index must lie within
     * priceList.
     */
    private fun setValuesFromIndex(index: Int) {
        val price = viewModel.priceList[index]

        priceField.text = "${decimalFormat.format(price.price)} ${price.currency}"
        finalCouponAmountText.text = getString(R.string.text_sms_final_coupon_amount,
                decimalFormat.format(price.couponPrice),
                price.couponCurrency
        )

        // The fee is shown in the tier's price currency; a null fee selects the generic
        // unknown-fee text.
        if (price.operatorFee != null) {
            operatorFeeField.text = getString(R.string.text_operator_fee_info,
                    price.operatorFee,
                    price.currency
            )
        } else {
            operatorFeeField.text = getString(R.string.text_operator_unknown_fee_info)
        }
    }

    companion object {
        private const val EXTRA_SMS_BODY = "sms_body"
        private const val EXTRA_LOCATION = "extra_sms_creation_location"
        private const val EXTRA_USER_ID = "extra_sms_creation_user_id"

        /**
         * Puts location and user ID into the arguments bundle, which onCreateDialog reads back.
         */
        fun newInstance(location: Location, userID: Int): SmsCreationDialog {
            val dialog = SmsCreationDialog()
            val bundle = Bundle()
            bundle.putSerializable(EXTRA_LOCATION, location)
            bundle.putInt(EXTRA_USER_ID, userID)
            dialog.arguments = bundle
            return dialog
        }
    }

    /**
     * priceList starts empty, so OK pressed before loading finds no tier and sends nothing.
     */
    class PremiumSmsViewModel : LiveDataRequestViewModel() {
        var priceList : List<PremiumPriceList> = emptyList()
        val getPremiumSmsPricing = LiveDataRequest<List<PremiumPriceList>>(this)
    }
}
