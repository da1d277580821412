/*
 * Supplies default callbacks: shows the optional spinner on start, hides it on completion and
 * reports every error as unhandled, so BaseObserver shows the generic toast.
 */
package com.syvarex.android.polyfazer.net.livedata

import android.content.Context

import com.syvarex.android.polyfazer.net.core.ErrorResponse
import com.syvarex.android.polyfazer.views.LoadingSpinner

import retrofit2.Response

abstract class BaseObserverAdapter<T>(context: Context, private val loadingSpinnerView: LoadingSpinner? = null): BaseObserver<T>(context) {
    override fun onStarted() {
        loadingSpinnerView?.show()
    }

    override fun onComplete() {
        loadingSpinnerView?.hide()
    }

    override fun onError(error: ErrorResponse, response: Response<T>?): Boolean {
        return false
    }
}
