/*
 * Applies each session response to ChargeControlFragment and its view model, then redraws the UI
 * and schedules the next refresh. A _NO_SUCH_ENTITY error means the outlet has no session. The
 * code reads that as ready to charge, and as charging finished after a started or stopping
 * session. Any other error closes the activity. A successful response is accepted only for the
 * main user's own session, and the flags isStarting, isFinishing and hasStarted steer how it is
 * shown.
 */
package com.syvarex.android.polyfazer.charging.control

import android.app.AlertDialog
import android.content.Context
import android.util.Log

import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.charging.TemporaryChargingCompletedActivity
import com.syvarex.android.polyfazer.model.Session
import com.syvarex.android.polyfazer.net.core.ErrorResponse
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter

import retrofit2.Response

class SessionObserver(private val fragment: ChargeControlFragment, context: Context) : BaseObserverAdapter<Session>(context) {

    override fun onError(error: ErrorResponse, response: Response<Session>?): Boolean {
        Log.d(ChargeControlFragment.TAG, "Session error: $error")
        if (error.containsError("_NO_SUCH_ENTITY")) {
            Log.d(ChargeControlFragment.TAG, "Outlet has no charging state - Ready to charge")
            // charging was stopped
            if (!fragment.viewModel.isStarting) {
                // A session that had started or was being stopped has ended here. For example,
                // hasStarted true with isFinishing false still sets chargingFinished, clears the
                // promo code and reselects the remembered one.
                if (fragment.viewModel.isFinishing || fragment.viewModel.hasStarted) {
                    fragment.viewModel.isFinishing = false
                    fragment.viewModel.chargingFinished = true
                    fragment.viewModel.activePromoCode = null
                    fragment.selectRememberedPromoCode()
                    fragment.infoDisplay.resetDisplayMode()
                }
                fragment.state.polyfazerState = Session.PolyfazerState.READY_TO_CHARGE
                fragment.state.polyfazerStateDescription = null
            }
            fragment.updateUI()
            fragment.scheduleNextRefresh()

            // A temporary user goes to the completed screen once a session ended; one whose
            // session never started stays here. The check uses flags from earlier responses too.
            if (fragment.mainUser.isTemporaryUser && (fragment.viewModel.chargingFinished || fragment.viewModel.hasStarted)) {
                fragment.startActivity(TemporaryChargingCompletedActivity.newIntent(context, fragment.state))
            }

            return true
        }

        // Close the screen on any other error
        fragment.activity?.finish()
        // The activity is finished before the base class handles the error, and its result is
        // returned.
        return super.onError(error, response)
    }

    override fun onSuccess(result: Session, response: Response<Session>) {
        // Check that our stand is being used
        val responseUserID = result.userID
        val userID = fragment.mainUser.userID
        // A session with no user, or another user's ID, shows an error dialog and returns early.
        // The state is not stored and no refresh is scheduled from this path.
        if (responseUserID == null || responseUserID != userID) {
            AlertDialog.Builder(fragment.activity)
                    .setCancelable(true)
                    .setTitle(R.string.error_generic_error)
                    .setMessage(R.string.error_stand_in_use_message)
                    .setIcon(R.drawable.ic_error)
                    .setPositiveButton(R.string.ok) { _, which ->
                        fragment.activity?.finish()
                    }
                    .show()

            return
        }

        // Show stopping state while the charge is being stopped
        if (fragment.viewModel.isFinishing && (result.polyfazerState == Session.PolyfazerState.CHARGING || result.polyfazerState == Session.PolyfazerState.RESERVED)) {
            result.polyfazerState = Session.PolyfazerState.STOPPING
            result.polyfazerStateDescription = null
        }

        fragment.state = result
        fragment.viewModel.activePromoCode = fragment.state.promoCode
        fragment.viewModel.activeVehicle = fragment.state.vehicle

        // hasStarted is set here and never cleared in this class, so a later missing session
        // counts as a finished charge.
        if (result.polyfazerState == Session.PolyfazerState.CHARGING || result.polyfazerState == Session.PolyfazerState.RESERVED) {
            fragment.viewModel.hasStarted = true
        }

        // Automatically switch graph display to default if charging just ended
        if (fragment.state.polyfazerState != Session.PolyfazerState.CHARGING) {
            fragment.infoDisplay.resetDisplayMode()
        }

        // Add latest entry from response to graph data
        result.graphEntry?.let {
            fragment.infoDisplay.addNewGraphEntry(it)
        }

        // The state and view model are updated before updateUI reads them, and only a non-null
        // graph entry is appended.
        fragment.updateUI()
        fragment.scheduleNextRefresh()
    }
}
