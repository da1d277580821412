/*
 * Holds a request Result, starting as Empty rather than no value.
 */
package com.syvarex.android.polyfazer.net.livedata

import androidx.lifecycle.MutableLiveData

class ResultLiveData<T> : MutableLiveData<Result<T>>() {
    init {
        value = Result.Empty()
    }
}
