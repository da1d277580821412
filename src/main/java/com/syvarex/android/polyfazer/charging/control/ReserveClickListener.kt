/*
 * Asks the user to confirm before reserving. Only OK calls makeReservationRequest, and cancel
 * closes the dialog without a request. Each tap builds a new dialog.
 */
package com.syvarex.android.polyfazer.charging.control

import android.app.AlertDialog
import android.view.View

import com.syvarex.android.polyfazer.R

/**
 * OnClickListener for Reserve button.
 */
class ReserveClickListener(private val fragment: ChargeControlFragment) : View.OnClickListener {

    override fun onClick(view: View?) {
        AlertDialog.Builder(fragment.activity)
                .setTitle(R.string.action_reserve)
                .setMessage(R.string.text_confirm_start_reservation)
                .setPositiveButton(R.string.ok) { di, which ->
                    fragment.makeReservationRequest() // Make reservation
                }
                .setNegativeButton(R.string.button_cancel, null)
                .show()
    }
}
