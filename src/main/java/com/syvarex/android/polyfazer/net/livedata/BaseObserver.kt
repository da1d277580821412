/*
 * Observes a request's Result LiveData and maps each state to callbacks. Loading calls onStarted.
 * Success and Error call their handler and then onComplete. Empty calls nothing. Errors first pass
 * through onRequestError. On an INVALID_TOKEN error it clears the session, stops the charging
 * service and relaunches the app in a fresh task. Otherwise the subclass's onError reports whether
 * it handled the error, and a generic network-error toast is shown if it did not.
 */
package com.syvarex.android.polyfazer.net.livedata

import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.lifecycle.Observer

import com.syvarex.android.polyfazer.CustomApplication
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.charging.service.ChargingService
import com.syvarex.android.polyfazer.model.PromoCode
import com.syvarex.android.polyfazer.model.User
import com.syvarex.android.polyfazer.net.core.ErrorResponse
import com.syvarex.android.polyfazer.utils.ToastHandler

import retrofit2.Response

abstract class BaseObserver<T>(val context: Context): Observer<Result<T>> {
    abstract fun onStarted()

    abstract fun onComplete()

    abstract fun onSuccess(result: T, response: Response<T>)

    abstract fun onError(error: ErrorResponse, response: Response<T>?): Boolean

    override fun onChanged(result: Result<T>) {
        when(result) {
            is Result.Loading -> onStarted()
            is Result.Empty -> {}
            is Result.Success -> {
                onSuccess(result.data, result.response)
                onComplete()
            }
            is Result.Error -> {
                onRequestError(result.error, result.response)
                // Runs even when onRequestError has returned early after relaunching the app.
                onComplete()
            }
        }
    }

    fun onRequestError(error: ErrorResponse, response: Response<T>?) {
        // handle tokens if necessary
        if(error.containsError("INVALID_TOKEN")) {
            (context.applicationContext as CustomApplication).apiService.token = null
            // The token setter above persists null to preferences before user data and the pinned
            // promo are cleared.
            User.clearSavedSharedPreferences(context)
            PromoCode.setPinnedPromoID(context, -1)
            context.startService(ChargingService.newIntent(context, ChargingService.Companion.Action.STOP_SERVICE))
            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            launchIntent?.let {
                launchIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(launchIntent)
                // Returning here skips onError and the toast; if the package has no launch intent,
                // handling falls through to onError.
                return
            }
        }

        val handled = onError(error, response)
        if(!handled) {
            ToastHandler.makeText(context, context.getString(R.string.error_network_error), Toast.LENGTH_SHORT)
        }
    }
}
