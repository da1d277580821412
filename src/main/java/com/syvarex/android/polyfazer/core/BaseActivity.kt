/*
 * Gives activities common access to the application's user and LiveDataRepository, a
 * shake-to-return-to-dashboard dialog, logout and a home button that finishes the activity. The
 * shake detector is created in onCreate only if shakeEnabled is still true and the user preference
 * is on. It is started and stopped in onResume and onPause. A subclass must therefore set
 * shakeEnabled to false before calling super.onCreate to skip creating it.
 */
package com.syvarex.android.polyfazer.core

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import com.syvarex.android.polyfazer.CustomApplication
import com.syvarex.android.polyfazer.MainMapActivity
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.charging.service.ChargingService
import com.syvarex.android.polyfazer.model.PromoCode
import com.syvarex.android.polyfazer.model.User
import com.syvarex.android.polyfazer.model.location.LocationFilter
import com.syvarex.android.polyfazer.net.livedata.LiveDataRepository
import com.syvarex.android.polyfazer.net.wifi.APManager
import com.syvarex.android.polyfazer.utils.ShakeDetector

open class BaseActivity : AppCompatActivity() {
    protected val TAG = javaClass.simpleName

    /**
     * Setting this to false stops the detector at once. Setting it back to true does not start the
     * detector; onResume does that next time.
     */
    protected var shakeEnabled = true
        set(value) {
            field = value
            if (!value)
                shakeDetector?.stop()
        }
    private var shakeDetector: ShakeDetector? = null

    val mainUser: User
        get() = context.mainUser

    val context: CustomApplication
        get() = application as CustomApplication

    val liveDataRepository: LiveDataRepository
        get() = context.liveDataRepository

    override fun onPause() {
        super.onPause()
        if (shakeEnabled)
            shakeDetector?.stop()
    }

    override fun onResume() {
        super.onResume()
        if (shakeEnabled)
            shakeDetector?.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val shakePreferenceEnabled = PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean(PREF_SHAKE_ENABLED, false)

        // When either flag is off, shakeDetector stays null, and the start and stop calls become
        // no-ops.
        if (shakeEnabled && shakePreferenceEnabled) {
            shakeDetector = ShakeDetector(this) {
                onShake()
            }
        }
    }

    protected fun onShake() {
        // shakeEnabled can be turned off after the detector exists, so this check runs again on
        // each shake.
        if (!shakeEnabled) return

        AlertDialog.Builder(this)
            .setTitle(R.string.title_return_to_dashboard)
            .setMessage(R.string.text_return_to_dashboard)
            .setNegativeButton(R.string.button_cancel, null)
            .setPositiveButton(
                R.string.ok
            ) { _, _ ->
                val intent = Intent(this, MainMapActivity::class.java)
                // If MainMapActivity is already in the task, the activities above it are finished
                // and that same instance is brought to the front.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                startActivity(
                    intent
                )
            }.show()
    }

    /**
     * Clears the API token, the saved user, the pinned promo, the stored access point and the
     * location filter. It also sends STOP_SERVICE so the charging notification and badge go away.
     */
    fun logout(restartApp: Boolean = false) {
        context.apiService.token = null
        User.clearSavedSharedPreferences(this)
        PromoCode.setPinnedPromoID(this, -1)
        APManager(this).erasePolyfazerAP()

        startService(ChargingService.newIntent(this, ChargingService.Companion.Action.STOP_SERVICE))
        LocationFilter.clear(this)

        // finish() ends this activity. The launch intent with CLEAR_TASK and NEW_TASK then starts
        // the app in a fresh task. If the package has no launch intent, nothing is started.
        if (restartApp) {
            finish()
            val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            val mainIntent: Intent? = launchIntent?.apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            mainIntent?.let {
                startActivity(it)
            }
        }
    }

    protected fun logout() = logout(false)

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home button closes this activity instead of navigating to a declared parent.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val PREF_SHAKE_ENABLED = "pref_shake_to_return"
    }
}
