/*
 * Builds the Retrofit client for the API and exposes it as repository, and also serves as an
 * OkHttp interceptor that adds the stored auth token to every request. The token is kept in memory
 * and persisted in default shared preferences. Setting devEnabled rebuilds the client so that
 * baseURL can switch to the dev configuration. Each request passes through this interceptor, then
 * optional body logging. Calls are adapted to RxJava on the io scheduler, and their bodies are
 * converted by the first factory that accepts the type.
 */
package com.syvarex.android.polyfazer.net.livedata

import android.content.Context

import androidx.preference.PreferenceManager

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.syvarex.android.polyfazer.net.core.BooleanTypeAdapter
import com.syvarex.android.polyfazer.net.core.DateDeserializer
import com.syvarex.android.polyfazer.net.core.LoggingInterceptor

import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.util.Date
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class APIService(private val applicationContext: Context,
                 private val configuration: APIConfiguration,
                 private val devConfiguration: APIConfiguration?): Interceptor {
    companion object {
        private const val PREF_TOKEN = "x-auth-token-2"
        const val HEADER_X_AUTH_TOKEN = "x-auth-token"
    }

    /**
     * Each change rebuilds the client and replaces repository, so a repository obtained earlier
     * keeps the old base URL.
     */
    var devEnabled: Boolean = false
        set(value) {
            field = value
            retrofit = initRetrofit()
        }

    lateinit var repository: LiveDataRepository

    /**
     * The getter reads the preference only while the field is null; the setter saves with apply(),
     * which writes in the background while the field already holds the new value.
     */
    var token: String? = null
        get() {
            if(field == null) {
                field = PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(PREF_TOKEN, null)
            }
            return field
        }
        set(value) {
            field = value
            PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putString(PREF_TOKEN, value).apply()
        }

    /**
     * Read only inside initRetrofit, so a change takes effect at the next rebuild, that is, when
     * devEnabled is set.
     */
    var loggingEnabled: Boolean = true

    /**
     * Declared after loggingEnabled and the other initialized fields because its initializer runs
     * initRetrofit during construction; placed earlier, loggingEnabled would still be false when
     * the first client is built.
     */
    private var retrofit: Retrofit = initRetrofit()

    private fun initRetrofit(): Retrofit {

        val builderClient = OkHttpClient.Builder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .addInterceptor(this)

        if (loggingEnabled) {
            val loggingInterceptor = LoggingInterceptor()
            loggingInterceptor.setLevel(LoggingInterceptor.Level.BODY)
            builderClient.addInterceptor(loggingInterceptor)
        }

        val httpClient = builderClient.build()

        val retrofit = Retrofit.Builder()
                .client(httpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(NoResponseConverterFactory())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(baseURL)
                .build()

        // repository is lateinit and gets its first value here, while the constructor builds the
        // first client.
        repository = retrofit.create(LiveDataRepository::class.java)
        return retrofit
    }

    val baseURL: String
        get() {
            // The dev configuration is used only when it is both enabled and supplied; otherwise
            // the main configuration is used.
            val config: APIConfiguration = if (devEnabled && devConfiguration != null) {
                devConfiguration
            } else {
                configuration
            }
            return config.getUrl()
        }

    /**
     * A new Gson is built on each access; boxed and primitive Booleans both go through
     * BooleanTypeAdapter, and Date values are read by DateDeserializer.
     */
    val gson: Gson
        get() {
            return GsonBuilder()
                    .registerTypeAdapter(Boolean::class.javaObjectType, BooleanTypeAdapter())
                    .registerTypeAdapter(Boolean::class.javaPrimitiveType, BooleanTypeAdapter())
                    .registerTypeAdapter(Date::class.java, DateDeserializer())
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                    .create()
        }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        // The header is added only when a token exists, and this call may read preferences on the
        // OkHttp thread.
        token?.let { token ->
            builder.addHeader(HEADER_X_AUTH_TOKEN, token)
        }
        return chain.proceed(builder.build())
    }
}
