/*
 * Application object that holds the single APIService and keeps the signed-in user and the
 * development flag in shared preferences. onCreate builds the service from the production and
 * development URLs and applies the stored flag to it. liveDataRepository, apiUrl and the
 * isDevelopmentEnabled setter all go through the lateinit apiService, so they need onCreate to
 * have run first.
 */
package com.syvarex.android.polyfazer

import android.content.Context
import android.preference.PreferenceManager
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.syvarex.android.polyfazer.model.User
import com.syvarex.android.polyfazer.net.livedata.APIConfiguration
import com.syvarex.android.polyfazer.net.livedata.APIService
import com.syvarex.android.polyfazer.net.livedata.LiveDataRepository

class CustomApplication : MultiDexApplication() {

    lateinit var apiService: APIService

    /**
     * Each read loads from shared preferences and falls back to User.GUEST when nothing is saved;
     * assigning saves the new user.
     */
    var mainUser: User
        get() {
            return User.loadFromSharedPreferences(this) ?: User.GUEST
        }
        set(value) {
            value.saveToSharedPreferences(this)
        }

    /**
     * Stored under the "development" key and read as false when unset; the setter also switches
     * dev mode and logging on the service.
     */
    var isDevelopmentEnabled: Boolean
        get() = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
            "development",
            false
        )
        set(value) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("development", value).apply()
            apiService.devEnabled = value
            apiService.loggingEnabled = value
        }

    override fun onCreate() {
        super.onCreate()

        val apiConfiguration = APIConfiguration(getString(R.string.api_url))
        val apiDevConfiguration = APIConfiguration(getString(R.string.api_dev_url))
        apiService = APIService(this, apiConfiguration, apiDevConfiguration)
        apiService.devEnabled = isDevelopmentEnabled

    }

    val liveDataRepository: LiveDataRepository
        get() = apiService.repository

    val apiUrl: String
        get() = apiService.baseURL

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Runs in attachBaseContext, before onCreate, so that classes in secondary dex files can
        // be loaded.
        MultiDex.install(this)
    }

    enum class Flavor(val flavorCode: String) {
        MAIN("main"),
        DIRECT("cezDirect");

        companion object {
            /**
             * True when this entry's code equals the build flavor; in a "cezDirect" build only
             * DIRECT matches.
             */
            fun isFlavor(flavor: Flavor): Boolean = flavor.flavorCode == BuildConfig.FLAVOR
        }
    }
}
