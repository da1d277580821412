/*
 * Holds the LiveDataRequests registered by their constructors and, when cleared, disposes each one
 * and empties the list.
 */
package com.syvarex.android.polyfazer.net.livedata

import androidx.lifecycle.ViewModel

import java.util.ArrayList

open class LiveDataRequestViewModel: ViewModel() {
    val requests: MutableList<LiveDataRequest<*>> = ArrayList()

    override fun onCleared() {
        super.onCleared()
        for(r in requests) {
            r.dispose()
        }
        requests.clear()
    }
}
