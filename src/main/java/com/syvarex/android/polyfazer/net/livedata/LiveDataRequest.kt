/*
 * Runs one Rx request of Retrofit responses and publishes its progress into data as Loading and
 * then Success or Error, optionally followed by Empty. Work is subscribed on the io scheduler, and
 * results are delivered on the main thread, where data is updated. Passing a view model registers
 * the request, so it is disposed when the model is cleared.
 */
package com.syvarex.android.polyfazer.net.livedata

import android.util.Log

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.syvarex.android.polyfazer.net.core.BooleanTypeAdapter
import com.syvarex.android.polyfazer.net.core.DateDeserializer
import com.syvarex.android.polyfazer.net.core.ErrorResponse

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.Date

import retrofit2.Response

open class LiveDataRequest<T>(viewModel: LiveDataRequestViewModel?,
                              private val resetDataOnComplete: Boolean = false,
                              private val useCache: Boolean = true) {
    private val TAG: String = LiveDataRequest::class.java.simpleName
    private var subscription: Disposable? = null
    val data: ResultLiveData<T> = ResultLiveData()

    init {
        viewModel?.requests?.add(this)
    }

    fun execute(request: Observable<Response<T>>, forceCacheReload: Boolean = false) {
        // A request that is still loading is not started again; with the cache on, an existing
        // Success is kept unless forceCacheReload is true.
        if(data.value is Result.Loading) return
        if(useCache && !forceCacheReload && data.value is Result.Success) {
            return
        }

        Log.d(TAG, "Refreshing data...")

        // The previous subscription is cancelled, so its late result cannot overwrite the new
        // request's state.
        subscription?.let { s ->
            if (!s.isDisposed) {
                s.dispose()
            }
        }

        // start loading
        data.value = Result.Loading()
        // observeOn moves delivery to the main thread, which LiveData's value setter requires.
        subscription = request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {response ->
                    if(response.isSuccessful) {
                        val body = response.body()
                        if(body == null) {
                            // A successful response without a body becomes an Error with an empty
                            // ErrorResponse and no response object.
                            data.value = Result.Error(ErrorResponse(), null)
                        } else {
                            data.value = Result.Success(body, response)
                        }
                    } else {
                        try {
                            data.value = Result.Error(gson.fromJson(response.errorBody()?.string(),
                                    ErrorResponse::class.java), response)
                        } catch (e: Exception) {
                            Log.e(TAG, "Error parsing error response: ${response.errorBody()}", e)
                            data.value = Result.Error(ErrorResponse(), response)
                        }

                    }
                    if(resetDataOnComplete) {
                        // setValue notifies active observers at once, so they see the final state
                        // before Empty; observers that are inactive at that moment see only Empty.
                        data.value = Result.Empty()
                    }
                },
                Consumer {e ->
                    Log.e(TAG, "Request error caught: ${e.message}", e)
                    // Network or conversion failures become an Error with no response.
                    data.value = Result.Error(ErrorResponse(), null)
                    if(resetDataOnComplete) {
                        data.value = Result.Empty()
                    }
                })
    }

    private val gson: Gson
        get() {
            return GsonBuilder()
                    .registerTypeAdapter(Boolean::class.javaObjectType, BooleanTypeAdapter())
                    .registerTypeAdapter(Boolean::class.javaPrimitiveType, BooleanTypeAdapter())
                    .registerTypeAdapter(Date::class.java, DateDeserializer())
                    .create()
        }

    /**
     * Moving a pending Loading to Empty lets a later execute start, since the Loading guard would
     * otherwise block it.
     */
    fun dispose() {
        subscription?.let { s ->
            if (!s.isDisposed) {
                s.dispose()
            }
        }

        if(data.value is Result.Loading) {
            data.value = Result.Empty()
        }
    }
}
