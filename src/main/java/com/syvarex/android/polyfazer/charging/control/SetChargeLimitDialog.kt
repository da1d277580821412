/*
 * Shows a dialog where the user picks a kWh charge limit for a session with a seek bar, sends it
 * through the application's live data repository, and reports the sent value back to the target
 * fragment. The Session arrives as a serialized argument from newInstance and is read in
 * onCreateDialog before any listener uses it. Progress 0–94 maps to an offset of up to 50 above
 * the session's charged kWh. The positive button starts the request instead of closing the dialog,
 * and the dialog closes once the request succeeds or fails.
 */
package com.syvarex.android.polyfazer.charging.control

import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider

import com.syvarex.android.polyfazer.CustomApplication
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.model.Session
import com.syvarex.android.polyfazer.net.core.ErrorResponse
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter
import com.syvarex.android.polyfazer.net.livedata.LiveDataRepository
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequestViewModel
import com.syvarex.android.polyfazer.widget.SeekBarChangeListenerAdapter
import com.syvarex.android.polyfazer.views.LoadingSpinner

import java.text.DecimalFormat

import kotlin.math.ceil

import retrofit2.Response

class SetChargeLimitDialog : DialogFragment() {

    companion object {

        /**
         * Offset in kWh reached at progress 100; for example, progress 40 gives ceil(50 * 0.4) =
         * 20.
         */
        private const val MAXIMUM_LIMIT_OFFSET = 50.0

        /**
         * Intent extra key under which the sent Float limit goes back to the target fragment.
         */
        const val EXTRA_KWH_LIMIT_RESULT = "user_counter_limit"

        private const val EXTRA_SESSION = "extra_set_charge_limit_session"

        /**
         * onCreateDialog casts this argument to a non-null Session, so creating the dialog any
         * other way makes that cast throw.
         */
        fun newInstance(state: Session): SetChargeLimitDialog = SetChargeLimitDialog().apply {
            arguments = Bundle().apply { putSerializable(EXTRA_SESSION, state) }
        }
    }

    private lateinit var state: Session

    // Progress of 95 or more means "no limit" (0); otherwise the offset is added to the charged kWh
    private fun getFinalUserKwhLimitValue(view: View): Float {
        val seekBar = view.findViewById<SeekBar>(R.id.seekBarAmount)
        // Worked example: progress 37 gives ceil(18.5) = 19, and with kwh 12.3 the limit becomes
        // ceil(31.3) = 32.
        val chargeLimit: Double =
            ceil(MAXIMUM_LIMIT_OFFSET * (seekBar.progress.toDouble() / 100))

        return if (seekBar.progress >= 95) {
            0F
        } else {
            ceil(state.kwh + chargeLimit).toFloat()
        }
    }

    /**
     * Being a ViewModel, it keeps the request and sentLimit across recreation of the dialog, so a
     * response that arrives after a rotation still finds its value.
     */
    class SetChargeLimitViewModel : LiveDataRequestViewModel() {

        val setChargeLimitRequest = LiveDataRequest<Boolean>(this)
        /**
         * Holds the limit that was posted last, which is read back when the request succeeds.
         */
        var sentLimit = 0f
    }

    private lateinit var viewModel: SetChargeLimitViewModel

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val body = LayoutInflater.from(activity).inflate(
            R.layout.dialog_set_charging_limit, null, false
        )

        viewModel = ViewModelProvider(this)[SetChargeLimitViewModel::class.java]

        state = arguments?.getSerializable(EXTRA_SESSION) as Session

        return requireActivity().let {
            AlertDialog.Builder(it).setTitle(R.string.title_dialog_set_charging_limit).setView(body)
                .setPositiveButton(R.string.button_ok, null) // overridden
                .setNegativeButton(R.string.button_cancel, null).create().apply {
                    // The buttons exist only once the dialog is shown. Replacing the positive
                    // button's listener here stops AlertDialog from dismissing on tap, so the
                    // dialog stays open while the request runs.
                    setOnShowListener { dialog ->
                        val button = (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
                        button.setOnClickListener {
                            // The limit is computed at tap time from the bar's current progress.
                            viewModel.sentLimit = getFinalUserKwhLimitValue(body)
                            viewModel.setChargeLimitRequest.execute(
                                (activity?.applicationContext as CustomApplication)
                                    .liveDataRepository.setChargingLimit(
                                        LiveDataRepository.SetChargingLimitParams(
                                            state.sessionID,
                                            viewModel.sentLimit
                                        )
                                    )
                            )
                        }
                    }
                }
        }.also {

            val seekBar = body.findViewById<SeekBar>(R.id.seekBarAmount)
            val amountText = body.findViewById<TextView>(R.id.textChargeAmount)
            val priceText = body.findViewById<TextView>(R.id.textPrice)

            // With max 100, progress reads as a percent of the 50 kWh offset.
            seekBar.max = 100

            // The listener is attached before the initial progress is set below, so a change of
            // progress fills in the amount text.
            seekBar.setOnSeekBarChangeListener(object : SeekBarChangeListenerAdapter() {
                override fun onProgressChanged(seekbar: SeekBar, progress: Int, fromUser: Boolean) {
                    // The "##" pattern prints no decimals, and the amount is already rounded up.
                    // The unit falls back to "kWh" when the location or its unit name is null.
                    val df = DecimalFormat("##")
                    if (progress < 95) {
                        val amount = ceil(MAXIMUM_LIMIT_OFFSET * (progress.toDouble() / 100))
                        amountText.text = "${df.format(ceil(state.kwh + amount))} ${state.location?.energyUnitName ?: "kWh"}"
                    } else {
                        amountText.setText(R.string.text_no_charge_limit)
                        // Only this branch touches the price text; the limit branch leaves it as
                        // it was.
                        priceText.text = ""
                    }
                }
            })

            // With nothing charged yet, the bar starts at 10, which is a 5 kWh offset.
            if (state.kwh <= 0) {
                seekBar.progress = 10
            } else if (state.userKwhLimit <= 0) {
                // No limit set (0) starts in the no-limit zone.
                seekBar.progress = seekBar.max
            } else {
                // This inverts the mapping: progress = 100 * (limit - kwh) / 50, truncated. For
                // example, a limit of 30 with kwh 12 gives 36. A limit at or below the charged
                // amount uses 5, which gives 10.
                seekBar.progress = (
                        100 *
                                ((if ((state.userKwhLimit - state.kwh) <= 0.0) {
                                    5.0
                                } else {
                                    (state.userKwhLimit - state.kwh).toDouble()
                                }) / MAXIMUM_LIMIT_OFFSET)
                        ).toInt()
            }

            // The observer is tied to the fragment's lifecycle, and the adapter is given the
            // layout's loading spinner.
            viewModel.setChargeLimitRequest.data.observe(this, object :
                BaseObserverAdapter<Boolean>(
                    body.context,
                    body.findViewById<LoadingSpinner>(R.id.loadingSpinner)
                ) {
                override fun onSuccess(result: Boolean, response: Response<Boolean>) {
                    dismiss()
                    // When no target fragment is set, no result is delivered and the dialog just
                    // closes.
                    targetFragment?.let { targetFragment ->
                        Log.d("SetChargeLimit", "Sending result")
                        // The result is the value posted with the request, even if the bar moved
                        // while it was on its way.
                        Intent().apply {
                            putExtra(
                                EXTRA_KWH_LIMIT_RESULT,
                                viewModel.sentLimit
                            )
                        }.run {
                            targetFragment.onActivityResult(targetRequestCode, RESULT_OK, this)
                        }
                    }
                }

                override fun onError(error: ErrorResponse, response: Response<Boolean>?): Boolean {
                    // The dialog closes first, then the base adapter's error handling runs and its
                    // return value is passed on.
                    dismiss()
                    return super.onError(error, response)
                }
            })
        }
    }
}
