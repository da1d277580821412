/*
 * Shows one charging session at a connector and drives it through reserving, starting, stopping
 * and cancelling, each sent as a request held by the fragment's view model. The session from the
 * arguments is the working state: a user action first sets an optimistic state and redraws, then
 * the matching observer either replaces the state with the server's session or rolls it back,
 * redraws with updateUI and reschedules polling. A Handler-posted runnable re-fetches the session,
 * and the power graph while that mode is shown, after a delay taken from the current state.
 * Polling starts in onResume and stops in onPause. The view model is keyed by session ID and keeps
 * the chosen promo code, vehicle and progress flags across view recreation, while the charging
 * service notification is kept in step by starting the service with add or remove actions.
 */
package com.syvarex.android.polyfazer.charging.control

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.behavior.SwipeDismissBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.charging.service.ChargingService
import com.syvarex.android.polyfazer.charging.service.ChargingService.Companion.Action
import com.syvarex.android.polyfazer.core.BaseFragment
import com.syvarex.android.polyfazer.locations.LocationDetailActivity
import com.syvarex.android.polyfazer.model.ChargingControlResponse
import com.syvarex.android.polyfazer.model.GraphData
import com.syvarex.android.polyfazer.model.PromoCode
import com.syvarex.android.polyfazer.model.Session
import com.syvarex.android.polyfazer.model.Session.PolyfazerState
import com.syvarex.android.polyfazer.model.vehicle.Vehicle
import com.syvarex.android.polyfazer.net.core.ErrorResponse
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter
import com.syvarex.android.polyfazer.net.livedata.LiveDataRepository
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequestViewModel
import com.syvarex.android.polyfazer.payment.CardRequiredDialog
import com.syvarex.android.polyfazer.payment.history.SessionHistoryActivity
import com.syvarex.android.polyfazer.payment.promo.PromoCodePickerActivity
import com.syvarex.android.polyfazer.utils.GlideUtils
import com.syvarex.android.polyfazer.utils.SettingsManager
import com.syvarex.android.polyfazer.utils.TextUtils
import com.syvarex.android.polyfazer.utils.ToastHandler
import com.syvarex.android.polyfazer.vehicle.VehicleListActivity

import java.math.BigDecimal

import retrofit2.Response

/**
 * Must be created through newInstance, since onViewCreated casts the EXTRA_SESSION argument to a
 * non-null Session and throws if it is missing.
 */
class ChargeControlFragment : BaseFragment() {
    companion object {
        val TAG: String = ChargeControlFragment::class.java.simpleName
        /**
         * Argument key for the serialized Session, read back once in onViewCreated.
         */
        private const val EXTRA_SESSION = "extra_fragment_session"
        const val PREFERENCE_CHARGE_ACTION_CONFIRMATION = "pref_charge_confirmation"
        /**
         * These request codes tell onActivityResult which picker activity or target-fragment
         * dialog returned. Results are matched by equality in an if-else chain, so each code must
         * be distinct.
         */
        private const val PROMO_CODE_REQUEST_CODE = 101
        private const val REQUEST_CODE_SET_CHARGING_LIMIT = 102
        private const val REQUEST_CODE_SELECT_AUTHORIZATION_AMOUNT = 103
        private const val REQUEST_CODE_SELECT_VEHICLE = 104

        /**
         * Stores the session as a Serializable argument, so a fragment the framework recreates
         * starts from the same session.
         */
        fun newInstance(state: Session): ChargeControlFragment {
            val fragment = ChargeControlFragment()
            val bundle = Bundle()
            bundle.putSerializable(EXTRA_SESSION, state)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Current session on screen. Each successful control response and the session observer replace
     * it outright, and optimistic or rolled-back states change it in place. It is lateinit, so
     * nothing may read it before onViewCreated.
     */
    lateinit var state: Session
    /**
     * Fetched in onViewCreated under a key equal to the session ID, so a fragment for another
     * session gets its own instance and requests.
     */
    lateinit var viewModel: ChargeControlFragmentViewModel
    /**
     * Unit label for the tariff and promo texts, falling back to kWh when the location gives none.
     */
    private lateinit var energyUnitName: String
    lateinit var infoDisplay: InfoDisplayView
    /**
     * Gets the view and user in onViewCreated, onInit once, then onStateChange on every updateUI
     * call.
     */
    private lateinit var buttonVisibilityHandler: BaseButtonVisibilityHandler
    /**
     * Created with no explicit looper, so it runs stateRefresher on the looper of the thread that
     * built the fragment, where the views are touched.
     */
    private val handler: Handler = Handler()
    /**
     * Polling step. It re-fetches the active session by connector ID, using 0 when the session has
     * no connector, and fetches the power graph only while GRAPH_CURRENT is shown. It does not
     * post itself again; scheduleNextRefresh queues the next run. The activity check skips the
     * work once the fragment is detached.
     */
    private val stateRefresher = Runnable {
        if (activity != null) {
            viewModel.getSessionRequest.execute(liveDataRepository.getSession(LiveDataRepository.GetActiveSessionParams(state.connector?.connectorID ?: 0)))
            if (infoDisplay.displayMode == InfoDisplayView.DisplayMode.GRAPH_CURRENT) viewModel.getPowerGraphRequest.execute(liveDataRepository.getPowerGraphData(LiveDataRepository.GetSessionParams(state.sessionID)))
        }
    }

    /**
     * Inflates without attaching to the container; all wiring happens in onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_charge_control, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The non-nullable cast throws if the fragment was not built with newInstance.
        state = arguments?.getSerializable(EXTRA_SESSION) as Session
        viewModel = ViewModelProvider(this).get(state.sessionID.toString(), ChargeControlFragmentViewModel::class.java)
        energyUnitName = state.location?.energyUnitName ?: "kWh"
        // This runs on every view creation, so the view model's promo is reset to the session's
        // own promo each time, even if another was picked before.
        viewModel.activePromoCode = state.promoCode

        infoDisplay = InfoDisplayView(requireContext(), requireView().findViewById(R.id.containerInfoDisplay))
        buttonVisibilityHandler = BaseButtonVisibilityHandler(view, mainUser)
        requireView().findViewById<FloatingActionButton>(R.id.buttonCharge).setOnLongClickListener {
            // Show tooltip message
            ToastHandler.makeShort(requireContext(), R.string.button_start_stop_charging)
            true
        }

        requireView().findViewById<FloatingActionButton>(R.id.buttonCharge).setOnClickListener(ChargeControlClickListener(this))
        // Hide charge button initially
        requireView().findViewById<FloatingActionButton>(R.id.buttonCharge).isEnabled = false
        // Zero scale goes with isEnabled false. updateUI runs the grow animation only when it
        // finds the button disabled, so this makes the first appearance grow in.
        requireView().findViewById<FloatingActionButton>(R.id.buttonCharge).scaleX = 0f
        requireView().findViewById<FloatingActionButton>(R.id.buttonCharge).scaleY = 0f

        requireView().findViewById<LinearLayout>(R.id.buttonReserve).setOnClickListener(ReserveClickListener(this))


        val fragmentActivity = activity
        if (fragmentActivity != null) {
            val standardDetails = state.connector?.standardDetails
            // The connector icon loads only while an activity is attached and the connector
            // standard yields a URI; otherwise the image keeps its layout default.
            val iconUri = standardDetails?.getIconUri(fragmentActivity)
            if (iconUri != null) {
                // Load the image
                Glide.with(requireContext())
                        .load(iconUri)
                        .into(requireView().findViewById<ImageView>(R.id.imageConnectorType))
            }
        }

        requireView().findViewById<TextView>(R.id.textOutletId).text = state.location?.evse?.positionLetter ?: ""
        val technicalInfo = state.connector?.getTechnicalInfoText(requireContext()) ?: ""
        // The info line is hidden when the connector gives no technical text, but the prefixed
        // text is set either way.
        requireView().findViewById<TextView>(R.id.textOutletInfo).visibility = if (TextUtils.isNullOrEmpty(technicalInfo)) View.GONE else View.VISIBLE
        requireView().findViewById<TextView>(R.id.textOutletInfo).text = " - $technicalInfo"
        view.findViewById<TextView>(R.id.textLocationName).text = TextUtils.notNullOrElse(state.location?.name, getString(R.string.title_activity_station_detail))
        // Tariff text
        view.findViewById<TextView>(R.id.textTariff).text = state.connector?.tariff?.getTextDescription(activity, energyUnitName) ?: ""
        requireView().findViewById<LinearLayout>(R.id.buttonAddPromo).setOnClickListener {
            val evseID = state.location?.evse?.evseID
            // Passes this EVSE's ID, which may be null, to the picker. The picked code comes back
            // in onActivityResult under PROMO_CODE_REQUEST_CODE.
            startActivityForResult(PromoCodePickerActivity.newIntent(requireContext(), PromoCodePickerActivity.Mode.PICKER, evseID), PROMO_CODE_REQUEST_CODE)
        }
        requireView().findViewById<ImageButton>(R.id.buttonRemovePromo).setOnClickListener {
            // Only the view model selection is cleared here, then the promo row is redrawn.
            viewModel.activePromoCode = null
            updateUI()
        }
        requireView().findViewById<LinearLayout>(R.id.buttonAddVehicle).setOnClickListener {
            startActivityForResult(VehicleListActivity.createPickerIntent(requireContext()), REQUEST_CODE_SELECT_VEHICLE)
        }
        requireView().findViewById<ImageButton>(R.id.buttonRemoveVehicle).setOnClickListener {
            // Unlike promo removal, this also clears the stored vehicle ID, so
            // selectRememberedVehicle will not load the vehicle again.
            SettingsManager.setSelectedVehicleID(requireContext(), null)
            viewModel.activeVehicle = null
            updateUI()
        }
        requireView().findViewById<Button>(R.id.buttonSmsPay).setOnClickListener {
            val location = state.location
            // Does nothing when the session has no location.
            if (location != null) SmsCreationDialog.newInstance(location, mainUser.userID).show(parentFragmentManager, SmsCreationDialog::class.java.simpleName)
        }
        // Temporary users get no listener on the connector detail row, so tapping it does nothing.
        if (!mainUser.isTemporaryUser) {
            requireView().findViewById<LinearLayout>(R.id.buttonConnectorDetail).setOnClickListener {
                val intent = LocationDetailActivity.newIntent(requireContext(), state.location?.locationID ?: 0)
                startActivity(intent)
            }
        }
        // The finished-session card and its button both open the session history.
        requireView().findViewById<CardView>(R.id.snackbarContainer).setOnClickListener {
            val dialogIntent = SessionHistoryActivity.newIntent(requireContext(), true)
            startActivity(dialogIntent)
        }
        requireView().findViewById<Button>(R.id.buttonMoreInfo).setOnClickListener {
            val dialogIntent = SessionHistoryActivity.newIntent(requireContext(), true)
            startActivity(dialogIntent)
        }
        requireView().findViewById<LinearLayout>(R.id.buttonChargingLimit).setOnClickListener {
            val dialog = SetChargeLimitDialog.newInstance(state)
            // The target fragment makes the dialog's limit result arrive in onActivityResult with
            // REQUEST_CODE_SET_CHARGING_LIMIT.
            dialog.setTargetFragment(this, REQUEST_CODE_SET_CHARGING_LIMIT)
            dialog.show(parentFragmentManager, SetChargeLimitDialog::class.java.simpleName)
        }
        // Runs after all listeners are set. Each remembered load fires only when the view model
        // holds no promo or vehicle yet.
        buttonVisibilityHandler.onInit()
        selectRememberedPromoCode()
        selectRememberedVehicle()
        // Switching to the graph mode fetches its data at once instead of waiting for the next
        // poll. Every mode change redraws.
        infoDisplay.setOnDisplayModeChangedListener { newDisplayMode ->
            if (newDisplayMode === InfoDisplayView.DisplayMode.GRAPH_CURRENT) viewModel.getPowerGraphRequest.execute(liveDataRepository.getPowerGraphData(LiveDataRepository.GetSessionParams(state.sessionID)))
            updateUI()
        }
        // Observers are bound to viewLifecycleOwner, so they detach with the view while the view
        // model keeps the requests. Each request is observed again when the view is recreated.
        viewModel.getPowerGraphRequest.data.observe(viewLifecycleOwner, object : BaseObserverAdapter<GraphData>(requireContext()) {
            override fun onSuccess(result: GraphData, response: Response<GraphData>) {
                infoDisplay.updateLineChart(result)
            }
        })
        viewModel.getVehicleRequest.data.observe(viewLifecycleOwner, object : BaseObserverAdapter<Vehicle>(requireContext()) {
            override fun onSuccess(result: Vehicle, response: Response<Vehicle>) {
                viewModel.activeVehicle = result
                updateUI()
            }

            override fun onError(error: ErrorResponse, response: Response<Vehicle>?): Boolean {
                // A vehicle that no longer exists has its stored ID cleared, so it is not
                // requested again. The error is still passed to the base adapter.
                if (error.containsError("_NO_SUCH_ENTITY")) {
                    SettingsManager.setSelectedVehicleID(context, null)
                }
                return super.onError(error, response)
            }
        })
        viewModel.getPromoCodeRequest.data.observe(viewLifecycleOwner, object : BaseObserverAdapter<PromoCode>(requireContext()) {
            override fun onSuccess(result: PromoCode, response: Response<PromoCode>) {
                viewModel.activePromoCode = result
                updateUI()
            }

            override fun onError(error: ErrorResponse, response: Response<PromoCode>?): Boolean {
                // Both codes get the restricted-promo toast and return true instead of being
                // passed on. Every other error goes to the base adapter.
                return if (error.containsError("_PROMO_CODE_NOT_APPLICABLE", "_NO_SUCH_ENTITY")) {
                    ToastHandler.makeShort(context, R.string.error_promo_code_restricted)
                    true
                } else {
                    super.onError(error, response)
                }
            }
        })
        // Nothing is done with a successful deselect.
        viewModel.deselectConnectorRequest.data.observe(viewLifecycleOwner, object : BaseObserverAdapter<Boolean>(requireContext()) {
            override fun onSuccess(result: Boolean, response: Response<Boolean>) {}
        })
        viewModel.makeReservationRequest.data.observe(viewLifecycleOwner, object : BaseObserverAdapter<ChargingControlResponse>(requireContext()) {
            override fun onSuccess(result: ChargingControlResponse, response: Response<ChargingControlResponse>) {
                // The server session replaces the optimistic one. isStarting clears only when the
                // server reports RESERVED; any other returned state leaves it true.
                state = result.session
                if (state.polyfazerState == PolyfazerState.RESERVED) viewModel.isStarting = false
                updateUI()
                // Adds the session to the charging service notification only after the server has
                // accepted the reservation.
                updateNotification(Action.ADD_STATE)
                scheduleNextRefresh()
            }

            override fun onError(error: ErrorResponse, response: Response<ChargingControlResponse>?): Boolean {
                // On failure, the CONTACTING_SERVER state set by makeReservationRequest is
                // replaced by READY_TO_CHARGE, not by a saved state. Polling restarts before the
                // error is reported.
                viewModel.isStarting = false
                state.polyfazerState = PolyfazerState.READY_TO_CHARGE
                state.polyfazerStateDescription = null
                updateUI()
                scheduleNextRefresh()
                // Checks run in order and the first matching code wins. A handled code returns
                // true; unmatched errors fall through to the base adapter.
                if (error.containsError("_COMMUNICATION_ERROR", "_EVSE_NOT_AVAILABLE")) {
                    Log.e(TAG, "Station connection failed")
                    ToastHandler.makeShort(context, R.string.error_station_connection_error)
                    return true
                }
                if (error.containsError("_PAYMENT_METHOD_REQUIRED")) {
                    // The card dialog needs an attached activity and is skipped otherwise.
                    activity?.let { CardRequiredDialog(it, null).show() }
                    return true
                }
                return super.onError(error, response)
            }

            // Runs when the request begins, resetting hasStarted each time after the base
            // handling.
            override fun onStarted() {
                super.onStarted()
                viewModel.hasStarted = false
            }
        })
        viewModel.startChargingRequest.data.observe(viewLifecycleOwner, object : BaseObserverAdapter<ChargingControlResponse>(requireContext()) {
            override fun onSuccess(result: ChargingControlResponse, response: Response<ChargingControlResponse>) {
                state = result.session
                // Either STARTING or CHARGING ends the starting phase. Any other returned state
                // leaves isStarting true.
                if (state.polyfazerState == PolyfazerState.STARTING || state.polyfazerState == PolyfazerState.CHARGING) viewModel.isStarting = false
                updateUI()
                updateNotification(Action.ADD_STATE)
                scheduleNextRefresh()
            }

            // Same rollback as for a failed reservation: READY_TO_CHARGE, no description, a redraw
            // and a new poll, then the error is mapped to a toast or dialog.
            override fun onError(error: ErrorResponse, response: Response<ChargingControlResponse>?): Boolean {
                viewModel.isStarting = false
                state.polyfazerState = PolyfazerState.READY_TO_CHARGE
                state.polyfazerStateDescription = null
                updateUI()
                scheduleNextRefresh()
                if (error.containsError("_COMMUNICATION_ERROR", "_EVSE_NOT_AVAILABLE")) {
                    Log.e(TAG, "Station connection failed")
                    ToastHandler.makeShort(context, R.string.error_station_connection_error)
                    return true
                }
                // Each promo error has its own toast. Restricted and not-valid codes show
                // different messages.
                if (error.containsError("_PROMO_CODE_IN_USE")) {
                    Log.e(TAG, "Promo code already in use")
                    ToastHandler.makeShort(context, R.string.error_promo_code_in_use)
                    return true
                }
                if (error.containsError("_PROMO_CODE_RESTRICTED")) {
                    Log.e(TAG, "Promo code restricted")
                    ToastHandler.makeShort(context, R.string.error_promo_code_restricted)
                    return true
                }
                if (error.containsError("_PROMO_CODE_NOT_VALID")) {
                    Log.e(TAG, "Promo code not valid")
                    ToastHandler.makeShort(context, R.string.error_promo_code_invalid)
                    return true
                }
                if (error.containsError("_PAYMENT_METHOD_REQUIRED")) {
                    activity?.let { CardRequiredDialog(it, null).show() }
                    return true
                }
                return super.onError(error, response)
            }

            override fun onStarted() {
                super.onStarted()
                viewModel.hasStarted = false
            }
        })
        viewModel.stopChargingRequest.data.observe(viewLifecycleOwner, object : BaseObserverAdapter<ChargingControlResponse>(requireContext()) {
            // On success no notification update happens here because stopChargingRequest already
            // removed the entry before sending; a failure adds it back.
            override fun onSuccess(result: ChargingControlResponse, response: Response<ChargingControlResponse>) {
                // Takes the server's session, whatever state it reports, and keeps polling so
                // later changes show.
                state = result.session
                updateUI()
                scheduleNextRefresh()
            }

            override fun onError(error: ErrorResponse, response: Response<ChargingControlResponse>?): Boolean {
                Log.e(TAG, "Charge stop error: $error")
                // This rolls back the optimistic STOPPING state to the value captured in
                // stopChargingRequest just before the call, in the charging service too.
                state.polyfazerState = viewModel.previousChargingState
                updateUI()
                // Puts the session back into the notification, undoing the REMOVE_STATE sent by
                // stopChargingRequest.
                updateNotification(Action.ADD_STATE)
                scheduleNextRefresh()
                return if (error.containsError("_COMMUNICATION_ERROR")) {
                    Log.e(TAG, "Station connection failed")
                    ToastHandler.makeShort(context, R.string.error_station_connection_error)
                    true
                } else {
                    super.onError(error, response)
                }
            }
        })
        // Mirrors the stop observer. Success takes the server session without touching the
        // notification; failure restores previousChargingState, re-adds the notification entry and
        // polls again.
        viewModel.cancelReservationRequest.data.observe(viewLifecycleOwner, object : BaseObserverAdapter<ChargingControlResponse>(requireContext()) {
            override fun onSuccess(result: ChargingControlResponse, response: Response<ChargingControlResponse>) {
                state = result.session
                updateUI()
                scheduleNextRefresh()
            }

            override fun onError(error: ErrorResponse, response: Response<ChargingControlResponse>?): Boolean {
                Log.e(TAG, "Cancel reservation error: $error")
                state.polyfazerState = viewModel.previousChargingState
                updateUI()
                updateNotification(Action.ADD_STATE)
                scheduleNextRefresh()
                return if (error.containsError("_COMMUNICATION_ERROR")) {
                    Log.e(TAG, "Station connection failed")
                    ToastHandler.makeShort(context, R.string.error_station_connection_error)
                    true
                } else {
                    super.onError(error, response)
                }
            }
        })
        // Polled session results go to SessionObserver, which is given this fragment and its
        // context.
        viewModel.getSessionRequest.data.observe(viewLifecycleOwner, SessionObserver(this, requireContext()))
    }

    override fun onDestroyView() {
        // Leaving the view deselects the connector on the server, but only when the session has a
        // connector. A missing EVSE ID is sent as 0.
        if (state.connector != null) {
            viewModel.deselectConnectorRequest.execute(liveDataRepository.deselectConnector(LiveDataRepository.StartChargingParams(state.location?.evse?.evseID ?: 0, state.connector?.connectorID ?: 0)))
        }
        super.onDestroyView()
    }

    /**
     * Loads the pinned promo code, where -1 means none is pinned, only when no promo is active.
     * The EVSE ID goes along, and the result lands in the getPromoCodeRequest observer, which sets
     * the promo and redraws.
     */
    fun selectRememberedPromoCode() {
        val rememberedPromoID = PromoCode.getPinnedPromoID(requireContext())
        if (viewModel.activePromoCode == null && rememberedPromoID != -1) viewModel.getPromoCodeRequest.execute(liveDataRepository.getPromoCode(LiveDataRepository.GetPromoCodeParams(rememberedPromoID, state.location?.evse?.evseID)))
    }

    private fun selectRememberedVehicle() {
        // Load the remembered vehicle if none is active
        val rememberedVehicleID = SettingsManager.getSelectedVehicleID(requireContext())
        // A null stored ID means no vehicle is remembered. The loaded vehicle is set and drawn by
        // the getVehicleRequest observer.
        if (viewModel.activeVehicle == null && rememberedVehicleID != null) viewModel.getVehicleRequest.execute(liveDataRepository.getVehicle(rememberedVehicleID))
    }

    /**
     * Optimistic cancel. The current state must be saved before it is overwritten with STOPPING,
     * because the error observer restores it. The notification entry is removed before the request
     * is sent.
     */
    fun cancelReservationRequest() {
        viewModel.previousChargingState = state.polyfazerState
        state.polyfazerState = PolyfazerState.STOPPING
        state.polyfazerStateDescription = null
        infoDisplay.resetDisplayMode()
        updateUI()
        updateNotification(Action.REMOVE_STATE)
        viewModel.isFinishing = true
        viewModel.cancelReservationRequest.execute(liveDataRepository.cancelReservation(LiveDataRepository.StopChargingParams(state.connector?.connectorID ?: 0)))
    }

    /**
     * Same optimistic sequence as cancelReservationRequest. It saves the state, shows STOPPING,
     * which disables the button, removes the notification entry and then sends the stop for the
     * connector, using 0 if there is none.
     */
    fun stopChargingRequest() {
        viewModel.previousChargingState = state.polyfazerState
        state.polyfazerState = PolyfazerState.STOPPING
        state.polyfazerStateDescription = null
        infoDisplay.resetDisplayMode()
        updateUI()
        updateNotification(Action.REMOVE_STATE)
        viewModel.isFinishing = true
        viewModel.stopChargingRequest.execute(liveDataRepository.stopCharging(LiveDataRepository.StopChargingParams(state.connector?.connectorID ?: 0)))
    }

    /**
     * Payment is checked only for a paid tariff. A tariff that is not free with no payment method
     * shows the card dialog and sends nothing. A null connector or tariff makes the comparison
     * with false fail, so the reservation goes ahead. No previous state is saved, so a failure
     * falls back to READY_TO_CHARGE.
     */
    fun makeReservationRequest() {
        if (state.connector?.tariff?.isFree == false) {
            Log.d(TAG, "Charging not free for user: $mainUser")
            if (!mainUser.hasPaymentMethod()) {
                activity?.let { CardRequiredDialog(it, null).show() }
                return
            }
        }
        state.polyfazerState = PolyfazerState.CONTACTING_SERVER
        state.polyfazerStateDescription = null
        viewModel.isStarting = true
        updateUI()
        // The reservation passes null as the third parameter, where executeStartCharging passes
        // the promo ID.
        viewModel.makeReservationRequest.execute(liveDataRepository.reserveConnector(LiveDataRepository.StartChargingParams(state.location?.evse?.evseID ?: 0, state.connector?.connectorID ?: 0, null)))
    }

    /**
     * Returns at once when there is no connector or tariff. A free tariff, or a promo with
     * discountPercent 100, starts directly. Otherwise the user needs a payment method and picks a
     * preauthorization amount in a dialog, whose result reaches executeStartCharging through
     * onActivityResult. Example: a paid tariff with a 50 percent promo and a card on file opens
     * the amount dialog; the same with 100 percent starts at once with no amount.
     */
    fun startChargingRequest() {
        val tariff = state.connector?.tariff ?: return
        if (!tariff.isFree && (viewModel.activePromoCode == null || viewModel.activePromoCode?.discountPercent != 100)) {
            Log.d(TAG, "Charging not free for user: $mainUser")
            if (!mainUser.hasPaymentMethod()) {
                activity?.let { CardRequiredDialog(it, null).show() }
            } else {
                if (activity != null) {
                    val dialog = SelectAuthorizationAmountDialog.newInstance(state.connector?.connectorID ?: 0, state.connector?.tariff?.currency
                            ?: "Kč")
                    dialog.setTargetFragment(this, REQUEST_CODE_SELECT_AUTHORIZATION_AMOUNT)
                    dialog.show(parentFragmentManager, SelectAuthorizationAmountDialog::class.java.simpleName)
                }
            }
            return
        }
        executeStartCharging()
    }

    /**
     * Shared last step of starting. It sets CONTACTING_SERVER and isStarting and redraws before
     * sending, so the button hides while the request runs. It sends the promo ID, amount and
     * vehicle ID, any of which may be null.
     */
    private fun executeStartCharging(preauthorizationAmount: BigDecimal? = null) {
        state.polyfazerState = PolyfazerState.CONTACTING_SERVER
        state.polyfazerStateDescription = null
        viewModel.isStarting = true
        updateUI()
        viewModel.startChargingRequest.execute(liveDataRepository.startCharging(LiveDataRepository.StartChargingParams(state.location?.evse?.evseID ?: 0, state.connector?.connectorID ?: 0, viewModel.activePromoCode?.promoID, preauthorizationAmount, viewModel.activeVehicle?.id)))
    }

    /**
     * Replaces any queued run with one after the current state's refreshInterval in milliseconds,
     * so repeated calls do not stack runnables. The interval is read when the run is scheduled,
     * not when it runs.
     */
    fun scheduleNextRefresh() {
        handler.removeCallbacks(stateRefresher)
        handler.postDelayed(stateRefresher, state.polyfazerState.refreshInterval.toLong())
    }

    /**
     * Called after every change of state or selection. It derives all views from state and the
     * view model and animates only on transitions.
     */
    fun updateUI() {
        infoDisplay.updateUI(state)
        // The button is usable in five states. Every other state, such as CONTACTING_SERVER or
        // STOPPING, disables and hides it.
        val enableButton: Boolean = when (state.polyfazerState) {
            PolyfazerState.WAITING_FOR_CABLE_REMOVAL,
            PolyfazerState.READY_TO_CHARGE,
            PolyfazerState.RESERVED,
            PolyfazerState.CHARGING,
            PolyfazerState.ERROR -> true
            else -> false
        }
        // The isEnabled value left by the previous call stands for whether the button is shown.
        // The grow or shrink animation therefore runs only when visibility changes, not on every
        // poll.
        if (enableButton) {
            if (!requireView().findViewById<FloatingActionButton>(R.id.buttonCharge).isEnabled) {
                requireView().findViewById<FloatingActionButton>(R.id.buttonCharge).clearAnimation()
                requireView().findViewById<FloatingActionButton>(R.id.buttonCharge).show()
                requireView().findViewById<FloatingActionButton>(R.id.buttonCharge).animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setInterpolator(OvershootInterpolator())
                        .setListener(null)
            }
        } else {
            if (requireView().findViewById<FloatingActionButton>(R.id.buttonCharge).isEnabled) {
                requireView().findViewById<FloatingActionButton>(R.id.buttonCharge).clearAnimation()
                requireView().findViewById<FloatingActionButton>(R.id.buttonCharge).animate()
                        .scaleX(0f)
                        .scaleY(0f)
                        .withEndAction { requireView().findViewById<FloatingActionButton>(R.id.buttonCharge).hide() }
            }
        }
        // The button uses the primary color only in READY_TO_CHARGE, where it starts charging, and
        // red in every other state.
        val colorID = if (state.polyfazerState === PolyfazerState.READY_TO_CHARGE) R.color.color_primary else android.R.color.holo_red_dark
        requireView().findViewById<FloatingActionButton>(R.id.buttonCharge).backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), colorID))
        requireView().findViewById<FloatingActionButton>(R.id.buttonCharge).isEnabled = enableButton
        buttonVisibilityHandler.onStateChange(state, viewModel.activePromoCode, viewModel.activeVehicle)
        // The promo row is hidden when the session is ready to charge with no promo for a full
        // user, and shown with title and description whenever a promo is set. In any other case,
        // such as a temporary user with no promo, its visibility stays as it was.
        if (state.polyfazerState == PolyfazerState.READY_TO_CHARGE && viewModel.activePromoCode == null && !mainUser.isTemporaryUser) {
            requireView().findViewById<LinearLayout>(R.id.containerPromoCode).visibility = View.GONE
        } else if (viewModel.activePromoCode != null) {
            requireView().findViewById<LinearLayout>(R.id.containerPromoCode).visibility = View.VISIBLE
            viewModel.activePromoCode?.let {
                requireView().findViewById<TextView>(R.id.textPromoTitle).text = it.getTitle(requireContext())
                requireView().findViewById<TextView>(R.id.textPromoDescription).text = it.getConcatenatedDescription(requireContext(), energyUnitName)
            }
        }
        // The vehicle row is hidden first and shown again only when a vehicle is set, so clearing
        // the vehicle hides it.
        requireView().findViewById<LinearLayout>(R.id.containerVehicle).visibility = View.GONE
        if (viewModel.activeVehicle != null) {
            viewModel.activeVehicle?.let {
                requireView().findViewById<LinearLayout>(R.id.containerVehicle).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.textVehicleName).text = it.name
                requireView().findViewById<TextView>(R.id.textModelName).text = it.vehicleTemplate.brandName + " " + it.vehicleTemplate.modelName
                // Clearing cancels any earlier load into this image view before the spinner is
                // shown, so an older request cannot land over the new thumbnail.
                Glide.with(requireContext()).clear(requireView().findViewById<ImageView>(R.id.vehicleImage))
                requireView().findViewById<ProgressBar>(R.id.vehicleImageProgress).visibility = View.VISIBLE
                val url = GlideUtils.getGlideUrl(it.vehicleTemplate.getThumbnailUrl(requireContext(), it.color), requireContext())
                Glide.with(requireContext())
                        .load(url)
                        .listener(object : RequestListener<Drawable> {
                            // Returning false lets Glide apply its normal error or result
                            // handling. The listener only hides the spinner, if the view still
                            // exists: the load can outlast it.
                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                view?.findViewById<ProgressBar>(R.id.vehicleImageProgress)?.visibility = View.GONE
                                return false
                            }

                            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                view?.findViewById<ProgressBar>(R.id.vehicleImageProgress)?.visibility = View.GONE
                                return false
                            }
                        })
                        .into(requireView().findViewById<ImageView>(R.id.vehicleImage))
            }
        }
        if (state.polyfazerState === PolyfazerState.CHARGING) {
            if (viewModel.activePromoCode != null) requireView().findViewById<TextView>(R.id.textPromoDescription).text = viewModel.activePromoCode?.getConcatenatedDescription(requireContext(), energyUnitName)
        }
        // The card is set up only when chargingFinished is set and the card is not yet visible, so
        // the fade-in and swipe behavior are installed once per appearance. Swiping the card away
        // clears the flag, so the next redraw takes the else branch and hides it.
        if (viewModel.chargingFinished) {
            if (requireView().findViewById<CardView>(R.id.snackbarContainer).visibility != View.VISIBLE) {
                requireView().findViewById<CardView>(R.id.snackbarContainer).alpha = 0f
                requireView().findViewById<CardView>(R.id.snackbarContainer).visibility = View.VISIBLE
                requireView().findViewById<CardView>(R.id.snackbarContainer).animate().alpha(1f)
                // The message depends on whether the session was a reservation or a charge.
                if (state.isReservation) requireView().findViewById<TextView>(R.id.textFinishedMessage).setText(R.string.notification_reservation_finished) else requireView().findViewById<TextView>(R.id.textFinishedMessage).setText(R.string.notification_charging_finished)
                // The cast needs the card's layout parent to be a CoordinatorLayout.
                val params = requireView().findViewById<CardView>(R.id.snackbarContainer).layoutParams as CoordinatorLayout.LayoutParams
                val swipeBehavior = SwipeDismissBehavior<CardView>()
                swipeBehavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END)
                swipeBehavior.listener = object : SwipeDismissBehavior.OnDismissListener {
                    override fun onDragStateChanged(state: Int) {}
                    override fun onDismiss(view: View) {
                        viewModel.chargingFinished = false
                    }
                }
                params.behavior = swipeBehavior
                // Touches on the card are forwarded to the swipe behavior, with the snackbar view
                // as parent and the card as child.
                requireView().findViewById<CardView>(R.id.snackbarContainer).setOnTouchListener { _, event -> swipeBehavior.onTouchEvent(requireView().findViewById(R.id.snackbar), requireView().findViewById(R.id.snackbarContainer), event) }
            }
        } else {
            requireView().findViewById<CardView>(R.id.snackbarContainer).clearAnimation()
            requireView().findViewById<CardView>(R.id.snackbarContainer).visibility = View.GONE
        }
    }

    /**
     * Sends the current session to ChargingService as a foreground-service start. It is skipped
     * when detached, since requireContext would throw.
     */
    private fun updateNotification(action: Action) {
        if (activity != null) ContextCompat.startForegroundService(requireContext(), ChargingService.newIntent(requireContext(), action, state))
    }

    /**
     * Redraws from the held state at once, then replaces any queued poll with an immediate one.
     */
    override fun onResume() {
        super.onResume()
        updateUI()
        refreshStateNow()

    }

    /**
     * Removing the runnable ends the polling cycle while the fragment is not resumed. onResume
     * starts it again.
     */
    override fun onPause() {
        super.onPause()
        infoDisplay.onPause()
        handler.removeCallbacks(stateRefresher)
    }

    /**
     * Dispatches on the request code. Every branch acts only on RESULT_OK with data, so a
     * cancelled picker or dialog changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PROMO_CODE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val promoCode = data.getSerializableExtra(PromoCodePickerActivity.EXTRA_PICKED_VOUCHER)
                viewModel.activePromoCode = promoCode as PromoCode
                updateUI()
            }
        } else if (requestCode == REQUEST_CODE_SET_CHARGING_LIMIT) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A missing extra reads as 0. The limit is stored on the local session and then
                // confirmed by an immediate poll.
                val limit: Float = data.getFloatExtra(SetChargeLimitDialog.EXTRA_KWH_LIMIT_RESULT, 0f)
                Log.d("SetChargeLimit", "Result received: $limit")
                state.userKwhLimit = limit
                updateUI()
                refreshStateNow()
            }
        } else if (requestCode == REQUEST_CODE_SELECT_AUTHORIZATION_AMOUNT) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Example: a result of 250 gives BigDecimal 250.0 and starts with that
                // preauthorization. Zero or a missing extra starts with null.
                val preauthorizationAmount: BigDecimal = BigDecimal.valueOf(data.getFloatExtra(SelectAuthorizationAmountDialog.EXTRA_AUTHORIZATION_AMOUNT_RESULT, 0f).toDouble())
                if (preauthorizationAmount.compareTo(BigDecimal.ZERO) > 0) executeStartCharging(preauthorizationAmount) else executeStartCharging(null)
            }
        } else if (requestCode == REQUEST_CODE_SELECT_VEHICLE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The nullable cast turns a missing or non-Vehicle extra into null, which clears
                // the active vehicle.
                val pickedVehicle: Vehicle? = data.getSerializableExtra(VehicleListActivity.EXTRA_VEHICLE) as? Vehicle
                viewModel.activeVehicle = pickedVehicle
                updateUI()
            }
        }
    }

    /**
     * Drops any delayed run and posts one for the next pass of the message loop, so the session is
     * fetched right away without a duplicate.
     */
    private fun refreshStateNow() {
        handler.removeCallbacks(stateRefresher)
        handler.post(stateRefresher)
    }

    /**
     * Outlives view recreation, so selections, in-flight requests and flags survive it. The
     * fragment observes each request's data again in onViewCreated.
     */
    class ChargeControlFragmentViewModel : LiveDataRequestViewModel() {
        var activePromoCode: PromoCode? = null
        var activeVehicle: Vehicle? = null
        /**
         * There is one request object per server call, and each of the nine has one observer
         * registered in onViewCreated.
         */
        val getSessionRequest: LiveDataRequest<Session> = LiveDataRequest(this, true, false)
        val getPowerGraphRequest: LiveDataRequest<GraphData> = LiveDataRequest(this, true, false)
        val startChargingRequest: LiveDataRequest<ChargingControlResponse> = LiveDataRequest(this, true, false)
        val stopChargingRequest: LiveDataRequest<ChargingControlResponse> = LiveDataRequest(this, true, false)
        val makeReservationRequest: LiveDataRequest<ChargingControlResponse> = LiveDataRequest(this, true, false)
        val cancelReservationRequest: LiveDataRequest<ChargingControlResponse> = LiveDataRequest(this, true, false)
        val getPromoCodeRequest: LiveDataRequest<PromoCode> = LiveDataRequest(this, true, false)
        val getVehicleRequest: LiveDataRequest<Vehicle> = LiveDataRequest(this, true, false)
        val deselectConnectorRequest: LiveDataRequest<Boolean> = LiveDataRequest(this, true, false)
        /**
         * Saved by the stop and cancel methods just before they set STOPPING, and restored by
         * their error observers. It starts as READY_TO_CHARGE.
         */
        var previousChargingState: PolyfazerState = PolyfazerState.READY_TO_CHARGE
        /**
         * Set true before a start or reservation is sent. It is cleared on failure, or once the
         * server reports a state that confirms the step.
         */
        var isStarting = false
        var isFinishing = false
        var hasStarted = false
        /**
         * While true, updateUI keeps the finished card shown. Swiping the card away clears it.
         */
        var chargingFinished = false
    }
}
