/*
 * Counts calls to showIfNeeded in the default shared preferences and, once enough have passed,
 * shows a dialog asking the user to rate the app in the store. The count resets each time the
 * dialog is shown. A hidden flag, set by the rate or never-again buttons, stops all further
 * counting and showing.
 */
package com.syvarex.android.polyfazer.views

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.preference.PreferenceManager
import com.syvarex.android.polyfazer.BuildConfig
import com.syvarex.android.polyfazer.R

class RateAppDialog(private val context: Context) {
    fun showIfNeeded() {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_HIDDEN, false))
            return

        // The count is read before it is incremented, so starting from 0 the dialog first appears
        // on the 51st call, when the stored value is 50.
        val numAppStarts = PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_APP_START_COUNT, 0)
        //Increment app starts
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(PREF_APP_START_COUNT, numAppStarts + 1)
                .apply()

        if (numAppStarts < MIN_APP_STARTS_TO_SHOW)
            return

        //Reset app starts
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(PREF_APP_START_COUNT, 0)
                .apply()

        // Not now only dismisses the dialog and leaves the hidden flag unset; because the count
        // was already reset, the dialog returns after another 51 calls.
        AlertDialog.Builder(context)
                .setTitle(R.string.rate_request_title)
                .setMessage(R.string.rate_request_message)
                .setCancelable(true)
                .setPositiveButton(R.string.ok) { dialog, _ ->
                    val rateIntent = Intent(Intent.ACTION_VIEW)
                    // Opens the store listing through the market scheme, using this build's
                    // application ID.
                    rateIntent.data = Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID)
                    // Without an app for the store link nothing opens.
                    try {
                        context.startActivity(rateIntent)
                    } catch (e: ActivityNotFoundException) {
                        // The failure is only logged. The hidden flag below is still set, so the
                        // dialog does not appear again.
                        e.printStackTrace()
                    }
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putBoolean(PREF_HIDDEN, true)
                            .apply()
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.rate_not_now, null)
                .setNeutralButton(R.string.rate_never_again) { dialog, _ ->
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putBoolean(PREF_HIDDEN, true)
                            .apply()
                    dialog.dismiss()
                }
                .show()
    }

    companion object {
        private const val MIN_APP_STARTS_TO_SHOW = 50
        private const val PREF_APP_START_COUNT = "rate_app_start_count"
        private const val PREF_HIDDEN = "rate_app_hidden"
    }

}
