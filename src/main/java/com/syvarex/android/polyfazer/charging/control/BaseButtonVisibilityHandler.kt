/*
 * Shows or hides the charging screen's action buttons from the session state, the active promo
 * code and vehicle, and whether the main user is temporary. onInit hides the buttons a temporary
 * user cannot use, and also the charging limit button. onStateChange then sets each button again
 * on every update, so most visibilities depend only on the latest arguments.
 */
package com.syvarex.android.polyfazer.charging.control

import android.view.View

import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.model.PromoCode
import com.syvarex.android.polyfazer.model.Session
import com.syvarex.android.polyfazer.model.User
import com.syvarex.android.polyfazer.model.vehicle.Vehicle

class BaseButtonVisibilityHandler(private val view: View, private val mainUser: User) {

    fun onInit() {
        if (mainUser.isTemporaryUser) {
            view.findViewById<View>(R.id.buttonAddPromo).visibility = View.GONE
            view.findViewById<View>(R.id.buttonSmsPay).visibility = View.GONE
            view.findViewById<View>(R.id.buttonReserve).visibility = View.GONE
            view.findViewById<View>(R.id.buttonAddVehicle).visibility = View.GONE
        }

        view.findViewById<View>(R.id.buttonChargingLimit).visibility = View.GONE
    }

    /**
     * Add promo and SMS pay show only in READY_TO_CHARGE with no promo code for a non-temporary
     * user. With a promo code both hide, and remove shows only while READY_TO_CHARGE. For example,
     * CHARGING with a promo code hides all three, and a temporary user without one falls to the
     * last branch.
     */
    fun onStateChange(state: Session, activePromoCode: PromoCode?, activeVehicle: Vehicle?) {
        if (state.polyfazerState == Session.PolyfazerState.READY_TO_CHARGE && activePromoCode == null && !mainUser.isTemporaryUser) {
            view.findViewById<View>(R.id.buttonAddPromo).visibility = View.VISIBLE
            view.findViewById<View>(R.id.buttonSmsPay).visibility = View.VISIBLE
            view.findViewById<View>(R.id.buttonRemovePromo).visibility = View.GONE
        } else if (activePromoCode != null) {
            view.findViewById<View>(R.id.buttonAddPromo).visibility = View.GONE
            view.findViewById<View>(R.id.buttonSmsPay).visibility = View.GONE
            view.findViewById<View>(R.id.buttonRemovePromo).visibility = if (state.polyfazerState == Session.PolyfazerState.READY_TO_CHARGE) View.VISIBLE else View.GONE
        } else {
            // Only this branch hides containerPromoCode. Without a promo code buttonRemovePromo is
            // hidden.
            view.findViewById<View>(R.id.buttonAddPromo).visibility = View.GONE
            view.findViewById<View>(R.id.buttonRemovePromo).visibility = View.GONE
            view.findViewById<View>(R.id.containerPromoCode).visibility = View.GONE
            view.findViewById<View>(R.id.buttonSmsPay).visibility = View.GONE
        }

        // Reserve needs READY_TO_CHARGE, a non-null connector with reservationSupported and a
        // non-temporary user; any other case hides it.
        val connector = state.connector
        if (state.polyfazerState == Session.PolyfazerState.READY_TO_CHARGE &&
                connector != null && connector.reservationSupported && !mainUser.isTemporaryUser) {
            view.findViewById<View>(R.id.buttonReserve).visibility = View.VISIBLE
        } else {
            view.findViewById<View>(R.id.buttonReserve).visibility = View.GONE
        }

        // In READY_TO_CHARGE, add vehicle and remove vehicle exclude each other depending on
        // whether activeVehicle is null. Add is also hidden for a temporary user.
        if (state.polyfazerState == Session.PolyfazerState.READY_TO_CHARGE && !mainUser.isTemporaryUser && activeVehicle == null) {
            view.findViewById<View>(R.id.buttonAddVehicle).visibility = View.VISIBLE
        } else {
            view.findViewById<View>(R.id.buttonAddVehicle).visibility = View.GONE
        }

        // Shown in READY_TO_CHARGE when a vehicle is set.
        view.findViewById<View>(R.id.buttonRemoveVehicle).visibility = if (state.polyfazerState == Session.PolyfazerState.READY_TO_CHARGE && activeVehicle != null) View.VISIBLE else View.GONE

        // This shows the button hidden in onInit once the session reaches CHARGING, and hides it
        // again in every other state.
        view.findViewById<View>(R.id.buttonChargingLimit).visibility = if (state.polyfazerState == Session.PolyfazerState.CHARGING) View.VISIBLE else View.GONE
    }
}
