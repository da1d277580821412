/*
 * Four request states: Success holds parsed data with its response; Error holds an ErrorResponse
 * and possibly no response.
 */
package com.syvarex.android.polyfazer.net.livedata

import com.syvarex.android.polyfazer.net.core.ErrorResponse
import retrofit2.Response

sealed class Result<T> {
    class Empty<T> : Result<T>()
    class Loading<T> : Result<T>()
    class Success<T>(val data: T, val response: Response<T>) : Result<T>()
    class Error<T>(val error: ErrorResponse, val response: Response<T>?) : Result<T>()
}
