/*
 * Lets the user pick a connector at a charging location and hands the choice on to charge control,
 * sign-up or sign-in. The location is fetched by physical reference (with an optional location-ID
 * hint), by QR code string, or by the ID of a Location passed in the intent. All three fetches
 * feed one shared observer, whose success stores the location and rebuilds the header and
 * connector list. A tapped connector goes through continueToChargeControl, which may leave for
 * login or sign-up and resume in onActivityResult using the EVSE and connector parked in the
 * ViewModel. onCreate must read the extras and register observers before onResume fires the first
 * refresh.
 */
package com.syvarex.android.polyfazer.locations

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.syvarex.android.polyfazer.CustomApplication
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.charging.ChargeControlActivity
import com.syvarex.android.polyfazer.core.BaseActivity
import com.syvarex.android.polyfazer.login.LoginActivity
import com.syvarex.android.polyfazer.model.Session
import com.syvarex.android.polyfazer.model.location.Connector
import com.syvarex.android.polyfazer.model.location.EVSE
import com.syvarex.android.polyfazer.model.location.Location
import com.syvarex.android.polyfazer.net.core.ErrorResponse
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter
import com.syvarex.android.polyfazer.net.livedata.LiveDataRepository
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequestViewModel
import com.syvarex.android.polyfazer.payment.direct.DirectSignUpActivity
import com.syvarex.android.polyfazer.utils.GlideUtils
import com.syvarex.android.polyfazer.utils.TextUtils
import com.syvarex.android.polyfazer.utils.ToastHandler
import com.syvarex.android.polyfazer.views.LoadingSpinner
import retrofit2.Response

class ConnectorSelectionActivity : BaseActivity() {
    private lateinit var location: Location
    private var physicalReferenceFilter: String? = null
    private var qrCodeString: String? = null
    private var locationIDHint: Int = 0
    private lateinit var viewModel: ConnectorSelectionViewModel
    /**
     * Shared by all three location requests, so every fetch path gets the same loading and error
     * handling and ends in createUI.
     */
    private val observer = object : BaseObserverAdapter<Location>(this) {
        override fun onStarted() {
            super.onStarted()
            // Both swipe layouts are set, because either the list or its empty view may be
            // showing.
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutEmptyView).isRefreshing = true
        }

        // A missing entity gets its own toast, closes the screen and returns true; any other error
        // also closes the screen, then returns whatever the base adapter returns.
        override fun onError(error: ErrorResponse, response: Response<Location>?): Boolean {
            if (error.containsError("_NO_SUCH_ENTITY")) {
                ToastHandler.makeShort(this@ConnectorSelectionActivity, R.string.error_no_such_station)
                finish()
                return true
            }
            finish()
            return super.onError(error, response)
        }

        override fun onSuccess(result: Location, response: Response<Location>) {
            // Replaces any location from the intent, so later connector choices use fresh data.
            location = result

            supportActionBar?.title = TextUtils.notNullOrElse(location.name, getString(R.string.title_activity_station_detail))
            createUI()
        }

        override fun onComplete() {
            super.onComplete()
            // Also hides the spinner shown at the end of onCreate, whether the fetch succeeded or
            // failed.
            findViewById<LoadingSpinner>(R.id.loadingSpinner).hide()
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutEmptyView).isRefreshing = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_charge_selection)
        setSupportActionBar(findViewById(R.id.toolbar))

        // Without this extra, location stays uninitialized until the first successful fetch by
        // physical reference or QR code.
        if (intent.hasExtra(EXTRA_LOCATION))
            location = intent.getSerializableExtra(EXTRA_LOCATION) as Location

        physicalReferenceFilter = intent.getStringExtra(EXTRA_PHYSICAL_REFERENCE)
        qrCodeString = intent.getStringExtra(EXTRA_QR_CODE)
        // 0 stands for no hint; refreshState passes it on as null.
        locationIDHint = intent.getIntExtra(EXTRA_LOCATION_ID_HINT, 0)

        viewModel = ViewModelProvider(this).get(ConnectorSelectionViewModel::class.java)

        val actionBar = supportActionBar
        actionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.title_activity_station_detail)
        }

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            refreshState()
        }

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutEmptyView).setOnRefreshListener {
            refreshState()
        }

        viewModel.selectConnectorRequest.data.observe(this) {

        }

        viewModel.deselectConnectorRequest.data.observe(this) {

        }

        // The three location requests share one observer, so only the request chosen in
        // refreshState drives the UI.
        viewModel.physicalReferenceSearchRequest.data.observe(this, observer)
        viewModel.qrCodeSearchRequest.data.observe(this, observer)
        viewModel.locationRequest.data.observe(this, observer)

        findViewById<LoadingSpinner>(R.id.loadingSpinner).show()
    }

    /**
     * Picks the source in a fixed order: physical reference, then QR code, then the location ID.
     * For example, an intent with both a QR code and a location fetches by QR code only.
     */
    private fun refreshState() {
        physicalReferenceFilter?.let {
            // Shadows the field: a hint of 0 is sent as null, and a hint of 42 is sent as 42.
            val locationIDHint = if (this.locationIDHint != 0) this.locationIDHint else null
            viewModel.physicalReferenceSearchRequest.execute(
                liveDataRepository.getLocationByPhysicalReference(LiveDataRepository.PhysicalReferenceParams(it, locationIDHint)),
                true
            )
        } ?: run {
            qrCodeString?.let {
                viewModel.qrCodeSearchRequest.execute(
                    liveDataRepository.getLocationByQrCode(LiveDataRepository.QRCodeParams(it)),
                    true
                )
            } ?: run {
                // Only reached when neither filter nor QR code was given, so location must have
                // come from the intent extra; otherwise reading the lateinit property throws.
                viewModel.locationRequest.execute(
                    liveDataRepository.getLocation(LiveDataRepository.GetLocationParams(location.locationID)), true
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, so the location reloads after charge control,
        // login or sign-up screens close.
        refreshState()
    }

    /**
     * Runs after each successful fetch and builds a new adapter each time, so no list state
     * carries over between refreshes.
     */
    private fun createUI() {
        supportActionBar?.title = TextUtils.notNullOrElse(location.name, getString(R.string.title_activity_station_detail))


        // Only the first image is loaded; with no images the view keeps whatever the layout sets.
        if (location.images.isNotEmpty()) {
            Glide.with(this)
                .load(GlideUtils.getGlideUrl(location.images[0].getUrl(this), this))
                .apply(RequestOptions().placeholder(R.drawable.station_image_placeholder))
                .into(findViewById<ImageView>(R.id.imageLocation))
        }

        findViewById<TextView>(R.id.textTitle).apply {
            text = location.getOutletSelectionTitleText(this@ConnectorSelectionActivity)
        }

        val adapter = StandListAdapter(this, location, physicalReferenceFilter)
        findViewById<ListView>(R.id.listView).apply {
            setAdapter(adapter)
            // The empty view is the second swipe layout, so the user can still pull to refresh
            // when the list is empty.
            emptyView = this@ConnectorSelectionActivity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutEmptyView)
        }

        adapter.setItemClickListener { view, item, position ->
            item as StandListAdapter.ConnectorItem
            // The cast assumes every clicked item is a ConnectorItem; any other item type throws
            // ClassCastException.
            continueToChargeControl(item.evse, item.connector)
        }
    }

    private fun continueToChargeControl(evse: EVSE, connector: Connector) {
        // The EVSE must be AVAILABLE or CHARGING and the connector available; otherwise only a
        // toast is shown.
        if ((evse.status == EVSE.Status.AVAILABLE || evse.status == EVSE.Status.CHARGING) && connector.available) {
            evse.activeSession?.let {
                // An active session counts as the user's own only for a non-guest whose userID
                // equals the session's non-null userID; in that case charge control opens without
                // a new session.
                if (mainUser.isGuest || it.userID == null || it.userID != mainUser.userID)
                    ToastHandler.makeShort(this, R.string.error_stand_in_use_message)
                else {
                    startActivity(ChargeControlActivity.newIntent(this@ConnectorSelectionActivity))
                }
            } ?: run {
                if (mainUser.isGuest && !mainUser.isTemporaryUser) {
                    //Guest User and not yet a Temporary User (= payment method registered)
                    //=> Direct Sign Up:
                    if (CustomApplication.Flavor.isFlavor(CustomApplication.Flavor.DIRECT)) {
                        // The flag is true only when a tariff exists and is not free; a null
                        // tariff gives false. This path does not store the pending EVSE and
                        // connector.
                        startActivityForResult(
                            DirectSignUpActivity.newIntent(
                                this,
                                connector.tariff?.isFree == false
                            ), REQUEST_CODE_SIGN_UP
                        )
                    } else {
                        // Both dialog buttons first store the chosen EVSE and connector so
                        // onActivityResult can retry this method once the user returns.
                        AlertDialog.Builder(this)
                            .setTitle(R.string.action_sign_in)
                            .setMessage(R.string.text_dialog_account_required)
                            .setNeutralButton(R.string.button_sign_in_or_register) { _, _ ->
                                viewModel.pendingEvse = evse
                                // Kept in the ViewModel rather than in locals, since the click
                                // handler has ended by the time the result arrives.
                                viewModel.pendingConnector = connector
                                startActivityForResult(
                                    Intent(
                                        this,
                                        LoginActivity::class.java
                                    ), REQUEST_CODE_SIGN_IN
                                )
                            }
                            .setPositiveButton(R.string.button_direct_payment) { _, _ ->
                                viewModel.pendingEvse = evse
                                viewModel.pendingConnector = connector
                                startActivityForResult(
                                    DirectSignUpActivity.newIntent(
                                        this@ConnectorSelectionActivity, connector.tariff?.isFree == false
                                    ), REQUEST_CODE_SIGN_UP
                                )
                            }
                            .show()
                    }
                } else {
                    // Reached by registered users, and by guests who are already temporary users.
                    val session = Session()
                    session.polyfazerState = Session.PolyfazerState.READY_TO_CHARGE
                    // Changes the activity's own location object: the session then carries only
                    // the chosen EVSE, with a one-element connector list.
                    location.evse = evse
                    location.evse.connectors = listOf(connector)
                    session.location = location
                    session.userID = mainUser.userID
                    session.connector = connector

                    // Charge control is started before the select request is sent, and that
                    // request's result is not used here.
                    startActivity(ChargeControlActivity.newIntent(this, session))

                    viewModel.selectConnectorRequest.execute(liveDataRepository.selectConnector(
                        LiveDataRepository.StartChargingParams(evse.evseID, connector.connectorID)
                    ), true)
                }
            }
        } else
            ToastHandler.makeShort(this, R.string.error_outlet_not_available)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only RESULT_OK counts; a cancelled sign-up or sign-in leaves the pending pair in place
        // and does nothing.
        if (requestCode == REQUEST_CODE_SIGN_UP && resultCode == Activity.RESULT_OK) {
            ToastHandler.makeShort(this@ConnectorSelectionActivity, R.string.toast_direct_sign_up_complete)
            // Retries the whole availability and user check, so the same connector can still be
            // refused or can lead into the dialog again.
            viewModel.pendingEvse?.let {evse ->
                viewModel.pendingConnector?.let { connector ->
                    continueToChargeControl(evse, connector)
                }
            }
        }
        if(requestCode == REQUEST_CODE_SIGN_IN && resultCode == Activity.RESULT_OK){
            viewModel.pendingEvse?.let {evse ->
                viewModel.pendingConnector?.let { connector ->
                    continueToChargeControl(evse, connector)
                }
            }
        }
    }

    /**
     * The three factories match the three fetch sources that refreshState checks.
     */
    companion object {
        private const val REQUEST_CODE_SIGN_UP = 667
        private const val REQUEST_CODE_SIGN_IN = 668
        private const val EXTRA_LOCATION = "extra_location"
        private const val EXTRA_PHYSICAL_REFERENCE = "extra_physical_reference"
        private const val EXTRA_QR_CODE = "extra_qr_code"
        private const val EXTRA_LOCATION_ID_HINT = "extra_location_id_hint"

        fun newIntent(context: Context, location: Location): Intent {
            val intent = Intent(context, ConnectorSelectionActivity::class.java)
            intent.putExtra(EXTRA_LOCATION, location)
            return intent
        }

        fun newIntent(context: Context, qrCode: String): Intent {
            val intent = Intent(context, ConnectorSelectionActivity::class.java)
            intent.putExtra(EXTRA_QR_CODE, qrCode)
            return intent
        }

        fun newIntent(context: Context, physicalReference: String, locationIDHint: Int?): Intent {
            val intent = Intent(context, ConnectorSelectionActivity::class.java)
            intent.putExtra(EXTRA_PHYSICAL_REFERENCE, physicalReference)
            // A null hint is read back as 0 in onCreate, which refreshState treats as no hint.
            intent.putExtra(EXTRA_LOCATION_ID_HINT, locationIDHint)
            return intent
        }
    }

    /**
     * Holds the requests and the pending choice in a ViewModel, so they outlive the activity
     * instance across configuration changes.
     */
    class ConnectorSelectionViewModel : LiveDataRequestViewModel() {
        val locationRequest = LiveDataRequest<Location>(this)
        val physicalReferenceSearchRequest = LiveDataRequest<Location>(this)
        val qrCodeSearchRequest = LiveDataRequest<Location>(this)
        val selectConnectorRequest = LiveDataRequest<Boolean>(this, true, false)
        val deselectConnectorRequest = LiveDataRequest<Boolean>(this, true, false)

        /**
         * Null until a dialog button stores a choice; this class never clears them.
         */
        var pendingEvse: EVSE? = null
        var pendingConnector: Connector? = null
    }
}
