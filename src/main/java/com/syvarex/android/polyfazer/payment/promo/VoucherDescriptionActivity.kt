/*
 * Lets the user edit and save their own description of a promo code. newIntent stores the
 * PromoCode as an extra, and onCreate reads it back and prefills the field with the existing
 * userDescription, placing the cursor at its end. Both the save button and the keyboard's Done
 * action call updateDescription, which sends the text together with the code's promoID. On success
 * the observer shows a toast, sets RESULT_OK and finishes.
 */
package com.syvarex.android.polyfazer.payment.promo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.google.android.material.textfield.TextInputEditText
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.core.BaseActivity
import com.syvarex.android.polyfazer.model.PromoCode
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter
import com.syvarex.android.polyfazer.net.livedata.LiveDataRepository
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequestViewModel
import com.syvarex.android.polyfazer.utils.TextUtils
import com.syvarex.android.polyfazer.utils.ToastHandler
import com.syvarex.android.polyfazer.views.LoadingSpinner

import retrofit2.Response

class VoucherDescriptionActivity : BaseActivity() {
    companion object {
        /**
         * Callers should start the activity through this, because onCreate casts the extra
         * straight to PromoCode and an intent without it would throw there.
         */
        fun newIntent(context: Context, promoCode: PromoCode): Intent {
            val i = Intent(context, VoucherDescriptionActivity::class.java)
            i.putExtra(EXTRA_PROMO_CODE, promoCode)

            return i
        }

        private const val EXTRA_PROMO_CODE = "extra_promo_code"
    }

    private lateinit var viewModel: VoucherDescriptionViewModel

    private lateinit var voucher: PromoCode

    class VoucherDescriptionViewModel : LiveDataRequestViewModel() {
        val setDescriptionRequest = LiveDataRequest<Boolean>(this, true, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voucher_description)

        viewModel = ViewModelProvider(this).get(VoucherDescriptionViewModel::class.java)
        voucher = intent.getSerializableExtra(EXTRA_PROMO_CODE) as PromoCode

        findViewById<TextInputEditText>(R.id.textUserDescription)
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                // Returns false even after handling Done, so the editor's default handling of the
                // action still runs.
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if(actionId == EditorInfo.IME_ACTION_DONE) {
                        updateDescription()
                    }
                    return false
                }
            })
        // A missing redeem or userDescription leaves the field empty rather than showing "null".
        findViewById<TextInputEditText>(R.id.textUserDescription)
            .setText(TextUtils.notNullOrElse(voucher.redeem?.userDescription, ""))
        // Puts the cursor after the prefilled text, or at 0 when the text is null.
        findViewById<TextInputEditText>(R.id.textUserDescription)
            .setSelection(findViewById<TextInputEditText>(R.id.textUserDescription).text?.length ?: 0)

        findViewById<Button>(R.id.buttonSave).setOnClickListener {
            updateDescription()
        }

        viewModel.setDescriptionRequest.data.observe(this, object : BaseObserverAdapter<Boolean>(
            this,
            findViewById<LoadingSpinner>(R.id.loadingSpinner)
        ) {
            // Only a successful save reports RESULT_OK, and leaving by back gives the caller no
            // result.
            override fun onSuccess(result: Boolean, response: Response<Boolean>) {
                ToastHandler.makeShort(this@VoucherDescriptionActivity, R.string.toast_user_description_changed)
                setResult(RESULT_OK)
                finish()
            }
        })
    }

    /**
     * Sends the field's current text as is, empty or unchanged included, keyed by the voucher's
     * promoID, and the result comes back through the observer set in onCreate.
     */
    private fun updateDescription() {
        viewModel.setDescriptionRequest
            .execute(
                liveDataRepository
                    .setUserDescription(
                        LiveDataRepository.SetPromoCodeDescriptionParams(
                            findViewById<TextInputEditText>(R.id.textUserDescription).text.toString(),
                            voucher.promoID
                        )
                    )
            )
    }
}
