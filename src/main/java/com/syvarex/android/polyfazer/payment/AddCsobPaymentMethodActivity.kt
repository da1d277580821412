/*
 * Shows a card-registration page in a WebView and records the resulting payment method. onCreate
 * attaches observers to two requests held in a ViewModel, then runs startRequest, whose String
 * result is loaded as the page URL. When the page loads a resource under RETURN_URL, the client
 * parses its query. On resultCode 0 it runs finishRequest with payId and paymentStatus. A
 * successful finish stores the method on mainUser and closes with RESULT_OK, while failures show a
 * toast and close.
 */
package com.syvarex.android.polyfazer.payment

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.ViewModelProvider
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.core.BaseActivity
import com.syvarex.android.polyfazer.model.PaymentMethod
import com.syvarex.android.polyfazer.net.core.ErrorResponse
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter
import com.syvarex.android.polyfazer.net.livedata.LiveDataRepository
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequestViewModel
import com.syvarex.android.polyfazer.utils.ToastHandler
import retrofit2.Response

class AddCsobPaymentMethodActivity: BaseActivity() {
    companion object {
        /**
         * Passed to addPaymentMethod in onCreate; any loaded resource URL starting with it is
         * treated as the gateway's result.
         */
        private const val RETURN_URL = "http://result"
    }

    /**
     * Registered as Android on the WebView, so page script can end the activity with RESULT_OK.
     */
    class WebAppInterface (val activity: Activity) {
        @JavascriptInterface
        fun closeActivity () {
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }

    private val customWebViewClient: WebViewClient = object : WebViewClient() {
        override fun onLoadResource(view: WebView, url: String) {
            if (url.startsWith(RETURN_URL)) {
                Log.d (TAG, "onLoadResource: url caught: $url")
                // The local finish page replaces the gateway page while the result is processed.
                view.loadUrl("file:///android_res/raw/payment_method_finish.html")

                // Parse response parameters
                val uri = Uri.parse(url)

                // Payment status: 0 = OK
                val paymentStatus = uri.getQueryParameter("resultCode")?.toInt() ?: 999

                if (paymentStatus == 0) {
                    val payId = uri.getQueryParameter("payId") ?: ""
                    val transactionResultCode = uri.getQueryParameter("paymentStatus")?.toInt() ?: 999
                    viewModel.finishRequest.execute(liveDataRepository.addPaymentMethodFinish(LiveDataRepository.CSOBPaymentMethodParams(payId, transactionResultCode)))
                } else {
                    ToastHandler.makeShort(this@AddCsobPaymentMethodActivity, R.string.error_invalid_card_verification_failed)
                    finish()
                }
            } else {
                super.onLoadResource(view, url)
            }
        }
    }

    class CSOBViewModel: LiveDataRequestViewModel() {
        val startRequest = LiveDataRequest<String>(this, true, false)
        val finishRequest = LiveDataRequest<PaymentMethod>(this, false, false)
    }

    /**
     * Set in onCreate; the WebView client reads it, so it must be assigned before any page loads.
     */
    private lateinit var viewModel: CSOBViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_csob_payment_method)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        shakeEnabled = false

        // ViewModelProvider returns the same CSOBViewModel across configuration changes, so
        // request state outlives a recreated activity.
        viewModel = ViewModelProvider(this).get(CSOBViewModel::class.java)

        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).webViewClient = customWebViewClient
        findViewById<WebView>(R.id.webView).addJavascriptInterface(WebAppInterface(this), "Android")

        viewModel.startRequest.data.observe(this, object: BaseObserverAdapter<String>(this, findViewById(R.id.loadingSpinner)) {
            override fun onError(error: ErrorResponse, response: Response<String>?): Boolean {
                // Closes the screen, then lets the base adapter handle the error as it normally
                // does.
                finish ()
                return super.onError(error, response)
            }
            override fun onSuccess(result: String, response: Response<String>) {
                findViewById<WebView>(R.id.webView).loadUrl(result)
            }
        })

        viewModel.finishRequest.data.observe(this, object: BaseObserverAdapter<PaymentMethod>(this, findViewById(R.id.loadingSpinner)) {
            override fun onError(error: ErrorResponse, response: Response<PaymentMethod>?): Boolean {
                // Shows its own failure toast instead of delegating to the base adapter.
                ToastHandler.makeShort(this@AddCsobPaymentMethodActivity, R.string.error_invalid_card_verification_failed)
                finish ()
                return true
            }

            override fun onSuccess(result: PaymentMethod, response: Response<PaymentMethod>) {
                Log.d (TAG, "Payment method successfully added")

                // Stores the new method on mainUser, then reports RESULT_OK to the caller.
                mainUser.setPaymentMethod(this@AddCsobPaymentMethodActivity, result)

                setResult (Activity.RESULT_OK)
                finish ()
            }
        })

        // Runs last, after both observers are attached and the WebView is configured, so the
        // returned URL has a client ready to load it.
        viewModel.startRequest.execute (liveDataRepository.addPaymentMethod(RETURN_URL))
    }
}
