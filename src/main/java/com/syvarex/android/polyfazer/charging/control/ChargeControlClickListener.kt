/*
 * Turns a tap on the start/stop button into the request that fits the fragment's current session
 * state: start, stop, or cancel reservation. Stopping a charge or a reservation first asks for
 * confirmation unless the user turned it off. Both dialogs read and write one shared preference,
 * so opting out in either one skips both. States not listed do nothing.
 */
package com.syvarex.android.polyfazer.charging.control

import android.app.AlertDialog
import android.preference.PreferenceManager
import android.view.View

import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.model.Session

/**
 * OnClickListener for Start/Stop Charging button.
 */
class ChargeControlClickListener(private val fragment: ChargeControlFragment) : View.OnClickListener {
    /**
     * The state is read at tap time, so the action follows whatever session the fragment last
     * stored.
     */
    override fun onClick(view: View?) {
        when (fragment.state.polyfazerState) {
            // WAITING_FOR_CABLE_REMOVAL starts a charge the same way as READY_TO_CHARGE.
            Session.PolyfazerState.READY_TO_CHARGE, Session.PolyfazerState.WAITING_FOR_CABLE_REMOVAL -> {
                fragment.startChargingRequest()
            }
            // In ERROR the button sends a stop request with no confirmation.
            Session.PolyfazerState.ERROR -> fragment.stopChargingRequest()
            Session.PolyfazerState.CHARGING -> {
                // Stop
                val showConfirmation = PreferenceManager.getDefaultSharedPreferences(fragment.activity).getBoolean(ChargeControlFragment.PREFERENCE_CHARGE_ACTION_CONFIRMATION, true)
                // The preference defaults to true, so the dialog shows until the user opts out.
                // Cancel only dismisses it and leaves the preference unchanged.
                if (showConfirmation) {
                    AlertDialog.Builder(fragment.activity)
                            .setTitle(R.string.text_confirm_stop_charging)
                            .setMultiChoiceItems(arrayOf(fragment.getString(R.string.text_do_not_show_again)),
                                    booleanArrayOf(false), null)
                            .setPositiveButton(R.string.ok) { di, which ->
                                fragment.stopChargingRequest()

                                // Save 'Don't ask again' preference value
                                val dialog = di as AlertDialog
                                // The single multi-choice item is the do-not-show-again box, so
                                // one checked item means opt out. The stored value is the
                                // negation: true keeps asking. It is written only on OK, after the
                                // stop request is sent.
                                val checked = dialog.listView.checkedItemCount == 1
                                PreferenceManager.getDefaultSharedPreferences(fragment.activity).edit()
                                        .putBoolean(ChargeControlFragment.PREFERENCE_CHARGE_ACTION_CONFIRMATION, !checked)
                                        .apply()
                            }
                            .setNegativeButton(R.string.button_cancel, null)
                            .show()
                } else {
                    // Confirmation is off, so stop at once.
                    fragment.stopChargingRequest()
                }
            }
            // This mirrors the CHARGING case, but it cancels the reservation and uses its own
            // title.
            Session.PolyfazerState.RESERVED -> {
                // Stop
                val showConfirmation = PreferenceManager.getDefaultSharedPreferences(fragment.activity).getBoolean(ChargeControlFragment.PREFERENCE_CHARGE_ACTION_CONFIRMATION, true)
                if (showConfirmation) {
                    AlertDialog.Builder(fragment.activity)
                            .setTitle(R.string.text_confirm_stop_reservation)
                            .setMultiChoiceItems(arrayOf(fragment.getString(R.string.text_do_not_show_again)),
                                    booleanArrayOf(false), null)
                            .setPositiveButton(R.string.ok) { di, which ->
                                fragment.cancelReservationRequest()

                                // Save 'Don't ask again' preference value
                                val dialog = di as AlertDialog
                                val checked = dialog.listView.checkedItemCount == 1
                                PreferenceManager.getDefaultSharedPreferences(fragment.activity).edit()
                                        .putBoolean(ChargeControlFragment.PREFERENCE_CHARGE_ACTION_CONFIRMATION, !checked)
                                        .apply()
                            }
                            .setNegativeButton(R.string.button_cancel, null)
                            .show()
                } else {
                    fragment.cancelReservationRequest()
                }
            }
            else -> Unit
        }/* No action */
    }
}
