/*
 * Shows charging stations as markers on a Google map and drives the main screen around them.
 * onCreate wires the drawer, the buttons and the bottom sheet, starts the startup requests for
 * critical notifications and the temporary-user session, and then asks for the map. onMapReady
 * configures the map, registers the observers for station availability, active sessions and paged
 * external stations, and starts the first load. Each completed availability load schedules the
 * next one on the handler; onPause cancels it and onResume re-arms it once the map exists.
 * Selection state lives in MapViewModel, and selectLocation and deselectLocation keep the markers,
 * bottom sheet, control buttons and session banner in line with it.
 */
package com.syvarex.android.polyfazer

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.syvarex.android.polyfazer.about.AboutActivity
import com.syvarex.android.polyfazer.charging.ChargeControlActivity
import com.syvarex.android.polyfazer.charging.TemporaryChargingCompletedActivity
import com.syvarex.android.polyfazer.charging.service.ChargingService
import com.syvarex.android.polyfazer.core.BaseActivity
import com.syvarex.android.polyfazer.locations.ConnectorSelectionActivity
import com.syvarex.android.polyfazer.locations.LocationFilterActivity
import com.syvarex.android.polyfazer.locations.LocationListActivity
import com.syvarex.android.polyfazer.locations.ReportProblemActivity
import com.syvarex.android.polyfazer.login.LoginActivity
import com.syvarex.android.polyfazer.login.SignUpActivity
import com.syvarex.android.polyfazer.map.BottomSheetController
import com.syvarex.android.polyfazer.map.MapMarkerController
import com.syvarex.android.polyfazer.model.CriticalNotification
import com.syvarex.android.polyfazer.model.Session
import com.syvarex.android.polyfazer.model.TemporarySessionHolder
import com.syvarex.android.polyfazer.model.base.Page
import com.syvarex.android.polyfazer.model.location.ExternalLocation
import com.syvarex.android.polyfazer.model.location.Location
import com.syvarex.android.polyfazer.model.location.LocationFilter
import com.syvarex.android.polyfazer.model.location.LocationMapItem
import com.syvarex.android.polyfazer.model.location.LocationState
import com.syvarex.android.polyfazer.net.core.ErrorResponse
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter
import com.syvarex.android.polyfazer.net.livedata.LiveDataRepository
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequestViewModel
import com.syvarex.android.polyfazer.net.livedata.Result
import com.syvarex.android.polyfazer.net.wifi.APManager
import com.syvarex.android.polyfazer.location.GeoFenceCommandService
import com.syvarex.android.polyfazer.nfc.NfcFactory
import com.syvarex.android.polyfazer.payment.history.SessionHistoryActivity
import com.syvarex.android.polyfazer.payment.promo.PromoCodePickerActivity
import com.syvarex.android.polyfazer.utils.EvseIdentifierParser
import com.syvarex.android.polyfazer.utils.GlideUtils
import com.syvarex.android.polyfazer.utils.QRCodeUtils
import com.syvarex.android.polyfazer.utils.SettingsManager
import com.syvarex.android.polyfazer.utils.TextUtils
import com.syvarex.android.polyfazer.utils.ToastHandler
import com.syvarex.android.polyfazer.utils.VibrationManager
import com.syvarex.android.polyfazer.vehicle.VehicleListActivity
import com.syvarex.android.polyfazer.views.RateAppDialog

import kotlinx.android.synthetic.main.activity_main_map.*

import retrofit2.Response

import java.text.DecimalFormat

class MainMapActivity : BaseActivity(), OnMapReadyCallback {
    /**
     * Activity request codes (500s) and permission request codes (600s) are told apart in
     * onActivityResult and onRequestPermissionsResult.
     */
    companion object {
        /**
         * A RESULT_OK from the filter screen forces a reload, so the new filter is applied on the
         * next redraw.
         */
        private const val REQUEST_CODE_FILTER = 500
        private const val REQUEST_CODE_SIGN_IN = 501

        private const val REQUEST_CODE_LOCATION_PERMISSION = 600
        private const val REQUEST_CODE_PERMISSION_CAMERA = 601

        /**
         * The value is in seconds; scheduleNextRefresh multiplies it by 1000L, so 60 becomes a
         * 60,000 ms delay.
         */
        private const val REFRESH_INTERVAL_S = 60

        /**
         * Zoom level and animation length used by selectLocation; the 900 ms duration applies both
         * to the zoom-in and to the plain pan.
         */
        private const val ZOOM_SELECTED = 17f
        private const val ZOOM_DURATION_MS = 900
    }

    /**
     * Holds screen state that must outlive a configuration change, because it is obtained through
     * ViewModelProvider; each LiveDataRequest is bound to this view model.
     */
    class MapViewModel : LiveDataRequestViewModel() {
        /**
         * Reapplied to the map in onMapReady and switched by toggleMapLayer, so the chosen layer
         * survives recreation.
         */
        var currentMapType = GoogleMap.MAP_TYPE_NORMAL

        /**
         * selectLocation sets at most one of these two and clears the other. Both null means
         * nothing is selected; only then do the session banner show and the back press leave the
         * screen.
         */
        var selectedLocationID: Int? = null
        var selectedExternalLocationID: Int? = null

        /**
         * Set once centering is attempted with permission granted, so a recreated activity does
         * not jump back to the device position.
         */
        var mapCenteredToCurrentLocation = false

        val locationsRequest = LiveDataRequest<List<LocationState>>(this)
        /**
         * Last device position, passed to the filter and to the external-location queries.
         * showNearestLocation may overwrite it with null when no fix is available.
         */
        var currentLocation: android.location.Location? = null
        /**
         * Replaced wholesale on each successful sessions load; only the first entry is shown in
         * the banner.
         */
        var activeSessions: List<Session> = ArrayList()
        val sessionsRequest = LiveDataRequest<List<Session>>(this)
        val criticalNotificationsRequest = LiveDataRequest<List<CriticalNotification>>(this)
        val getTemporaryUserSession = LiveDataRequest<TemporarySessionHolder>(this, true, false)

        /**
         * Collects the content of every external page loaded so far; it is cleared whenever a new
         * page-0 run starts.
         */
        val externalLocations: MutableCollection<ExternalLocation> = ArrayList()
        /**
         * Zero-based index of the last external page requested; it is incremented before each
         * follow-up request.
         */
        var externalLocationsPage = 0
        val externalLocationsRequest = LiveDataRequest<Page<ExternalLocation>>(this, true, false)
    }

    /**
     * Keeps the markers it draws so a clicked marker can be mapped back to its LocationMapItem.
     */
    private val mapMarkerController = MapMarkerController(this)
    /**
     * Null until onMapReady; every use goes through a null-safe call, so map actions before that
     * point do nothing.
     */
    private var googleMap: GoogleMap? = null
    private lateinit var viewModel: MapViewModel

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Runs the periodic refresher on the looper of the thread that constructs the activity.
     */
    private val handler = Handler()

    private val nfcFactory = NfcFactory()
    private val evseIdentifierParser = EvseIdentifierParser()

    /**
     * Assigned in onCreate before getMapAsync is called, so the marker and sheet callbacks that
     * call selectLocation find it initialised.
     */
    private lateinit var bottomSheetController: BottomSheetController


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_map)

        // The view model is fetched first because the click listeners below read its request state
        // and selection.
        viewModel = ViewModelProvider(this).get(MapViewModel::class.java)

        findViewById<ImageButton>(R.id.drawerButton).setOnClickListener {
            root.openDrawer(Gravity.START)
        }

        // When the drawer is more than 80% open, the status bar switches to dark icons so they
        // stay readable over the drawer. LIGHT_STATUS_BAR needs API 23, hence the version check.
        // Both branches keep LAYOUT_FULLSCREEN so the map still draws under the status bar.
        root.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                super.onDrawerSlide(drawerView, slideOffset)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (slideOffset > 0.8) {
                        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                    } else {
                        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                    }
                }
            }
        })
        // Lets the window paint the status bar with the scrim colour while the layout extends
        // beneath it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = resources.getColor(R.color.status_bar_scrim)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        // The drawer is closed before navigating, and the listener returns true so the tapped item
        // counts as handled.
        navigationView.setNavigationItemSelectedListener {
            root.closeDrawers()
            when (it.itemId) {
                R.id.profileButton -> startActivity(Intent(this, ProfileActivity::class.java))
                R.id.settingsButton -> startActivity(Intent(this, SettingsHolderActivity::class.java))
                R.id.chargeHistoryButton -> startActivity(Intent(this, SessionHistoryActivity::class.java))
                R.id.infoButton -> startActivity(AboutActivity.newIntent(this, AboutActivity.AboutPageType.ABOUT))
                R.id.feedbackButton -> startActivity(ReportProblemActivity.newIntent(this, null))
                R.id.promoButton -> startActivity(PromoCodePickerActivity.newIntent(this, PromoCodePickerActivity.Mode.LIST))
                R.id.vehiclesButton -> startActivity(Intent(this, VehicleListActivity::class.java))
                // Only the sign-in screen is started for a result; a RESULT_OK forces a data
                // reload in onActivityResult.
                R.id.loginButton -> startActivityForResult(Intent(this, LoginActivity::class.java), REQUEST_CODE_SIGN_IN)
                R.id.registerButton -> startActivity(Intent(this, SignUpActivity::class.java))
                R.id.logoutButton -> logout(true)
            }
            true
        }

        listButton.setOnClickListener {
            startActivity(LocationListActivity.newIntent(this))
        }

        listButton.setOnLongClickListener {
            ToastHandler.makeShort(this, R.string.station_list)
            true
        }

        searchButton.setOnClickListener {
            startActivity(LocationListActivity.newIntent(this, true))
        }

        searchButton.setOnLongClickListener {
            ToastHandler.makeShort(this, R.string.button_search)
            true
        }

        filterButton.setOnClickListener {
            startActivityForResult(LocationFilterActivity.newIntent(this, true), REQUEST_CODE_FILTER)
        }

        filterButton.setOnLongClickListener {
            ToastHandler.makeShort(this, R.string.action_filter)
            true
        }
        refreshButton.setOnClickListener {
            // A tap is ignored while a locations load is still Loading, so manual refreshes cannot
            // stack up on top of a running request.
            if(viewModel.locationsRequest.data.value !is Result.Loading) {
                refreshData(true)
            }
        }

        refreshButton.setOnLongClickListener {
            ToastHandler.makeShort(this, R.string.button_refresh)
            true
        }

        // Without camera permission, the tap only asks for it; the scan then starts from
        // onRequestPermissionsResult on grant. The scan result comes back through
        // onActivityResult.
        qrButton.setOnClickListener {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CODE_PERMISSION_CAMERA)
            } else {
                QRCodeUtils.initiateScan(this)
            }
        }

        qrButton.setOnLongClickListener {
            ToastHandler.makeShort(this, R.string.charging_qr_scan)
            true
        }

        // Closing the sheet from its own UI goes through deselectLocation, so the selection IDs
        // and the marker state follow the sheet.
        bottomSheetController = BottomSheetController(this, findViewById(R.id.bottomSheet),
            object : BottomSheetController.BottomSheetEventListener {
                override fun onClose() {
                    deselectLocation()
                }
            })

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // onMapReady is called later; all map-dependent observers and the first data load are set
        // up there rather than here.
        mapFragment.getMapAsync(this)

        // Only non-guest users restore the charging service state and activate the access point.
        if(!mainUser.isGuest){
            ContextCompat.startForegroundService(this,
                ChargingService.newIntent(this, ChargingService.Companion.Action.RESTORE_STATE))

            APManager(this).activatePolyfazerAP()
        }
        GeoFenceCommandService.handleAppStartup(this)


        // Notifications already dismissed are dropped. All remaining ones are passed together to a
        // single CriticalNotificationActivity; if none remain, nothing is shown.
        viewModel.criticalNotificationsRequest.data.observe(this, object : BaseObserverAdapter<List<CriticalNotification>>(this) {
            override fun onSuccess(result: List<CriticalNotification>, response: Response<List<CriticalNotification>>) {
                val notDisplayed = result.filterNot { it.isDismissed(this@MainMapActivity) }.toList()
                if(notDisplayed.isNotEmpty()) {
                    Log.d(TAG, "Displaying critical notifications: $notDisplayed")
                    val intent = CriticalNotificationActivity.newIntent(this@MainMapActivity, notDisplayed)
                    startActivity(intent)
                }
            }
        })

        viewModel.criticalNotificationsRequest.execute(liveDataRepository.getCriticalNotifications())

        // Any error logs the user out. Errors containing "_NO_SUCH_ENTITY" are then consumed
        // silently by returning true, and others go to the base handler. On success this activity
        // finishes after starting the completed or charge-control screen, so the map is not left
        // behind it.
        viewModel.getTemporaryUserSession.data.observe(this, object :BaseObserverAdapter<TemporarySessionHolder>(this) {
            override fun onError(error: ErrorResponse, response: Response<TemporarySessionHolder>?): Boolean {
                logout()
                return if(error.containsError("_NO_SUCH_ENTITY")) {
                    true
                } else {
                    super.onError(error, response)
                }
            }

            override fun onSuccess(result: TemporarySessionHolder, response: Response<TemporarySessionHolder>) {
                if(result.session.status == Session.Status.COMPLETED) {
                    startActivity(TemporaryChargingCompletedActivity.newIntent(this@MainMapActivity, result.session))
                } else {
                    startActivity(ChargeControlActivity.newIntent(this@MainMapActivity))
                }
                finish()

            }
        })

        // Only temporary users request this session, so the observer above fires for them alone.
        if(mainUser.isTemporaryUser) {
            viewModel.getTemporaryUserSession.execute(liveDataRepository.getTemporaryUserSession())
        }

        RateAppDialog(this).showIfNeeded()
    }

    private fun hideActiveSessions() {
        containerSessions.visibility = View.GONE
    }

    /**
     * Only the first active session is summarised in the banner. The more button appears only when
     * there are two or more sessions. For example, kwh 7.5 prints as "7.5", 7.0 as "7", and a cost
     * of 3.5 prints as "3.50".
     */
    private fun showActiveSessions() {
        if(viewModel.activeSessions.isNotEmpty()) {
            containerSessions.visibility = View.VISIBLE
            val session = viewModel.activeSessions.first()
            sessionState.text = session.polyfazerState.getStateTypeText(this)
            val formatter = DecimalFormat("#.##")
            val currencyFormatter = DecimalFormat("0.00")
            sessionAdditionalInfo.text = "${formatter.format(session.kwh)} ${session.location?.energyUnitName} - ${currencyFormatter.format(session.totalCost)} ${session.currency}"

            containerSessions.setOnClickListener {
                startActivity(ChargeControlActivity.newIntent(this))
            }

            sessionsMoreButton.setOnClickListener {
                startActivity(ChargeControlActivity.newIntent(this))
            }

            // Both the container and the more button open the same charge-control screen; the
            // button only signals that further sessions exist.
            sessionsMoreButton.visibility = if(viewModel.activeSessions.size > 1) View.VISIBLE else View.GONE
        } else {
            containerSessions.visibility = View.GONE
        }
    }

    override fun onMapReady(newMap: GoogleMap) {
        Log.d(TAG, "Map Ready...")

        this.googleMap = newMap

        // The built-in compass, toolbar, my-location and indoor controls are turned off; the
        // screen uses its own myLocationButton and mapLayerButton instead.
        newMap.uiSettings.isCompassEnabled = false
        newMap.uiSettings.isMapToolbarEnabled = false
        newMap.uiSettings.isMyLocationButtonEnabled = false
        newMap.uiSettings.isIndoorLevelPickerEnabled = false

        newMap.mapType = viewModel.currentMapType


        // Returning true consumes the click, so the map's default centring and info window are
        // skipped. A marker the controller does not know selects nothing.
        newMap.setOnMarkerClickListener { marker ->
            mapMarkerController.getLocationFromMarker(marker)?.let {
                selectLocation(it)
            }
            true
        }

        newMap.setOnMapClickListener {
            deselectLocation()
        }

        mapLayerButton.setOnClickListener { toggleMapLayer() }

        mapLayerButton.setOnLongClickListener {
            ToastHandler.makeShort(this, R.string.button_map_layer)
            true
        }

        // If permission is missing, this requests it. The grant path in onRequestPermissionsResult
        // then enables the layer, centres the map and reloads.
        enableLocation()

        myLocationButton.setOnClickListener { centerToMyLocation() }

        myLocationButton.setOnLongClickListener {
            ToastHandler.makeShort(this, R.string.button_my_location)
            true
        }

        // The map is centred only the first time; after recreation the camera keeps the position
        // the map restored.
        if(!viewModel.mapCenteredToCurrentLocation) {
            centerToMyLocation(animate = false)
        }
        // While a load runs, the refresh icon is swapped for a spinner. Each completed load
        // restores the icon and schedules the next refresh, which is what makes the updates
        // periodic.
        viewModel.locationsRequest.data.observe(this, object : BaseObserverAdapter<List<LocationState>>(this) {
            override fun onStarted() {
                refreshButton.setImageResource(0)
                refreshSpinner.visibility = View.VISIBLE
            }

            override fun onComplete() {
                refreshButton.setImageResource(R.drawable.ic_refresh_black)
                refreshSpinner.visibility = View.GONE

                scheduleNextRefresh()

            }

            // The filter is loaded from storage on each success, so changed filter settings apply
            // to the next load. Stations without coordinates are dropped before they become
            // markers.
            override fun onSuccess(result: List<LocationState>, response: Response<List<LocationState>>) {
                val googleMap = googleMap ?: return
                val filter = LocationFilter.load(this@MainMapActivity)
                // The previously selected location is reselected once the markers are redrawn
                var selectedItem: LocationMapItem? = null
                val markers = filter.filterStates(result, viewModel.currentLocation).asSequence()
                    .filter { it.coordinates.latLng != null }
                    .map {
                        LocationMapItem(
                            it.locationID,
                            it.coordinates.latLng!!, it.name,
                            it.firstImage?.getThumbnail(context), it.status, false
                        )
                    }.onEach {
                        if(viewModel.selectedLocationID != null) {
                            if(viewModel.selectedLocationID == it.id) {
                                selectedItem = it
                            }
                        }
                    }.toList()
                // Every marker is removed, external ones included, and the internal ones are
                // redrawn. External markers are rebuilt below when the filter shows them.
                mapMarkerController.clearMarkers(googleMap)
                mapMarkerController.addMarkers(googleMap, markers)

                // Passing false skips the zoom, but selectLocation still pans the camera to the
                // reselected station over ZOOM_DURATION_MS.
                selectedItem?.let { selectLocation(it, false) }

                showNearestLocation(markers)

                // External stations load only outside the DIRECT flavor and when the filter
                // enables them. The old request is disposed, and the page and list are reset
                // before page 0 is requested, so an earlier run's pages are not mixed in.
                if(!CustomApplication.Flavor.isFlavor(CustomApplication.Flavor.DIRECT)) {
                    if(filter.isShowExternal) {
                        viewModel.externalLocationsRequest.dispose()
                        viewModel.externalLocationsPage = 0
                        viewModel.externalLocations.clear()
                        viewModel.externalLocationsRequest.execute(
                            liveDataRepository.getExternalLocations(
                                viewModel.currentLocation?.latitude ?: 0.0,
                                viewModel.currentLocation?.longitude ?: 0.0
                            ), forceCacheReload = true
                        )
                    }
                }
            }
        })

        // The banner is refreshed only while nothing is selected, because a selection hides it and
        // deselectLocation shows it again.
        viewModel.sessionsRequest.data.observe(this, object : BaseObserverAdapter<List<Session>>(this) {
            override fun onSuccess(result: List<Session>, response: Response<List<Session>>) {
                viewModel.activeSessions = result

                if(viewModel.selectedLocationID == null && viewModel.selectedExternalLocationID == null) {
                    showActiveSessions()
                }
            }
        })

        // Each page's markers are added on top of the existing ones. A selected external station
        // is reselected when its page arrives.
        viewModel.externalLocationsRequest.data.observe(this, object : BaseObserverAdapter<Page<ExternalLocation>>(this) {
            override fun onSuccess(result: Page<ExternalLocation>, response: Response<Page<ExternalLocation>>) {
                viewModel.externalLocations.addAll(result.content)

                Log.d(TAG, "external locations: $response")

                googleMap?.let { googleMap ->
                    var selectedItem: LocationMapItem? = null
                    val markers = result.content.filter { it.getLatLng() != null }
                        .map {
                            LocationMapItem(
                                it.id,
                                it.getLatLng()!!, it.name ?: "",
                                it.images.firstOrNull()?.getThumbnail(context), null, true
                            )
                        }.onEach {
                            if(viewModel.selectedExternalLocationID != null) {
                                if(viewModel.selectedExternalLocationID == it.id) {
                                    selectedItem = it
                                }
                            }
                        }

                    mapMarkerController.addMarkers(googleMap, markers)

                    selectedItem?.let { selectLocation(it, false) }
                }

                // Pages are fetched one after another: each non-last page triggers the next, so
                // pages 0, 1 and 2, with last set on page 2, make three requests. Follow-up pages
                // do not pass forceCacheReload.
                if(!result.last) {
                    viewModel.externalLocationsPage++
                    viewModel.externalLocationsRequest.execute(
                        liveDataRepository.getExternalLocations(
                            viewModel.currentLocation?.latitude ?: 0.0,
                            viewModel.currentLocation?.longitude ?: 0.0,
                            viewModel.externalLocationsPage
                        )
                    )
                }

            }
        })


        // The first load runs only after all observers are registered, so its result is not
        // missed.
        refreshData()
    }

    private fun scheduleNextRefresh() {
        // Removing any pending refresher first keeps at most one refresh queued, however often
        // loads complete.
        handler.removeCallbacks(refresher)

        handler.postDelayed(refresher, REFRESH_INTERVAL_S * 1000L)
    }

    /**
     * A periodic refresh always bypasses the cache.
     */
    private val refresher = Runnable { refreshData(true) }

    /**
     * Locations are always loaded, with directOnly true in the DIRECT flavor; active sessions are
     * loaded only for non-guest users.
     */
    private fun refreshData(forceCacheReload: Boolean = false) {
        viewModel.locationsRequest.execute(
            liveDataRepository.getLocationsAvailability(
                LiveDataRepository.LocationAvailabilityParams(
                    directOnly = CustomApplication.Flavor.isFlavor(
                        CustomApplication.Flavor.DIRECT
                    )
                )

            ), forceCacheReload
        )
        if(!mainUser.isGuest) {
            viewModel.sessionsRequest.execute(liveDataRepository.getActiveSessions(), forceCacheReload)
        }
    }

    private fun selectLocation(location: LocationMapItem, animate: Boolean = true) {
        // The control buttons fade out over 200 ms and become INVISIBLE only at the end, so they
        // stop taking taps once hidden.
        controlButtons.animate().setDuration(200).alpha(0f).withEndAction {
            controlButtons.visibility = View.INVISIBLE
        }

        // Internal and external stations keep separate IDs, because the observers match their
        // markers against separate fields.
        // The other kind's ID is cleared, so a refresh does not reselect the previous station.
        if(location.external) {
            viewModel.selectedExternalLocationID = location.id
            viewModel.selectedLocationID = null
        } else {
            viewModel.selectedLocationID = location.id
            viewModel.selectedExternalLocationID = null
        }

        // The marker highlight and the bottom sheet are driven from the same item, so both show
        // the same station.
        mapMarkerController.selectMarker(location)
        bottomSheetController.open(location)

        val googleMap = googleMap
        // The camera zooms to level 17 only when animation is requested and the user setting
        // allows it. Otherwise it only pans and keeps the current zoom.
        if(animate && SettingsManager.isZoomOnLocationMarkerEnabled(this)) {
            googleMap?.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    location.latLng,
                    ZOOM_SELECTED
                ), ZOOM_DURATION_MS, null
            )
        } else {
            googleMap?.animateCamera(
                CameraUpdateFactory.newLatLng(
                    location.latLng
                ), ZOOM_DURATION_MS, null)
        }

        // The session banner is hidden while a station is selected; deselectLocation restores it.
        hideActiveSessions()
    }

    private fun deselectLocation() {
        // Alpha is forced to 0 at the start so the fade-in always runs from invisible, even when
        // the fade-out was cut short.
        controlButtons.animate().setDuration(200).alpha(1f).withStartAction{
            controlButtons.alpha = 0f
            controlButtons.visibility = View.VISIBLE
        }
        viewModel.selectedLocationID = null
        viewModel.selectedExternalLocationID = null
        mapMarkerController.deselectMarker()
        bottomSheetController.close()

        // The banner comes back only if there are active sessions; otherwise it stays hidden.
        showActiveSessions()
    }

    private fun toggleMapLayer() {
        // Only normal and satellite are alternated. The stored type is read back from the map so
        // the view model matches what is shown.
        googleMap?.mapType = if (viewModel.currentMapType == GoogleMap.MAP_TYPE_NORMAL) GoogleMap.MAP_TYPE_SATELLITE else GoogleMap.MAP_TYPE_NORMAL
        viewModel.currentMapType = googleMap?.mapType ?: GoogleMap.MAP_TYPE_NORMAL
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Each request asks for one permission, so only the first grant result is checked. A
        // denial changes nothing on screen.
        when (requestCode) {
            REQUEST_CODE_LOCATION_PERMISSION ->
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty() &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED)
                ) {
                    enableLocation()
                    // After a location grant, the map is centred without animation and the data is
                    // force-reloaded, now with a device position available.
                    centerToMyLocation(animate = false)
                    refreshData(true)
                }
            REQUEST_CODE_PERMISSION_CAMERA -> {
                if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    QRCodeUtils.initiateScan(this)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Menu items follow the guest state on every resume, so signing in or out elsewhere takes
        // effect on return.
        if (!mainUser.isGuest) {
            navigationView.menu.findItem(R.id.profileButton).isVisible = true
            navigationView.menu.findItem(R.id.promoButton).isVisible = true
            navigationView.menu.findItem(R.id.chargeHistoryButton).isVisible = true
            navigationView.menu.findItem(R.id.logoutButton).isVisible = true
            navigationView.menu.findItem(R.id.loginButton).isVisible = false
            navigationView.menu.findItem(R.id.registerButton).isVisible = false
            navigationView.menu.findItem(R.id.vehiclesButton).isVisible = true
        } else {
            navigationView.menu.findItem(R.id.profileButton).isVisible = false
            navigationView.menu.findItem(R.id.promoButton).isVisible = false
            navigationView.menu.findItem(R.id.chargeHistoryButton).isVisible = false
            navigationView.menu.findItem(R.id.logoutButton).isVisible = false
            navigationView.menu.findItem(R.id.vehiclesButton).isVisible = false
            if (!CustomApplication.Flavor.isFlavor(CustomApplication.Flavor.DIRECT)) {
                navigationView.menu.findItem(R.id.registerButton).isVisible = false
            }
        }
        // NFC foreground dispatch is active only while the activity is resumed; scanned tags
        // arrive through onNewIntent.
        nfcFactory.setupForegroundDispatch(this)

        // The refresh cancelled in onPause is re-armed on return; at the first start the map's first
        // load arms it.
        if (googleMap != null) scheduleNextRefresh()
    }

    override fun onPause() {
        super.onPause()
        nfcFactory.stopForegroundDispatch(this)

        // Cancelling the pending refresher stops periodic loads while the screen is not in the
        // foreground.
        handler.removeCallbacks(refresher)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // A null intent is ignored, and a null result from the NFC factory means the intent
        // carried no readable tag.
        intent?:return

        val result = nfcFactory.onNewIntent(this, intent)
        result?.let {
            VibrationManager.vibrate(this, VibrationManager.VibrationType.MEDIUM)
            Log.d(TAG, "Result: $it")
            // A parsed tag opens connector selection with its physical reference and a location
            // hint. An unparseable tag gives a short vibration followed by an error toast.
            val evseIdentifier = evseIdentifierParser.parseNFCCodeJson(it)
            if(evseIdentifier != null) {
                startActivity(ConnectorSelectionActivity.newIntent(this,
                    evseIdentifier.physicalReference,
                    locationIDHint = evseIdentifier.locationID))
            } else {
                ToastHandler.makeShort(this, R.string.error_invalid_nfc_tag)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The scan result is checked for every request code. Scanned text is passed to connector
        // selection as-is, and a scan with no contents does nothing.
        val result = QRCodeUtils.finishScan(requestCode, resultCode, data)
        if(result != null) {
            if(result.contents != null) {
                startActivity(ConnectorSelectionActivity.newIntent(this,
                    result.contents))
            }
        }
        // Returning from the filter or the sign-in screen with RESULT_OK forces a reload; other
        // result codes leave the data as it is.
        if(requestCode == REQUEST_CODE_FILTER) {
            if(resultCode == Activity.RESULT_OK) {
                refreshData(true)
            }
        }

        if(requestCode == REQUEST_CODE_SIGN_IN) {
            if(resultCode == Activity.RESULT_OK) {
                refreshData(true)
            }
        }

    }

    /**
     * With permission granted, this turns on the map's my-location layer, if the map exists.
     * Without it, this only requests permission, and the grant callback calls it again.
     */
    private fun enableLocation() {
        // Check if permissions are enabled and request it if not
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_CODE_LOCATION_PERMISSION)
        } else {
            googleMap?.isMyLocationEnabled = true
        }
    }

    /**
     * Without permission this only requests it. lastLocation can return null when there is no
     * recent fix, and then the camera stays where it is. Otherwise the camera targets the fix at
     * zoom 15.
     */
    private fun centerToMyLocation(animate: Boolean = true) {
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            enableLocation()
        } else {
            viewModel.mapCenteredToCurrentLocation = true
            fusedLocationClient.lastLocation.addOnSuccessListener {

                if(it != null) {
                    viewModel.currentLocation = it
                    val cameraPosition = CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(LatLng(it.latitude, it.longitude)).zoom(15f).build())

                    if (animate) {
                        googleMap?.animateCamera(cameraPosition)
                    } else {
                        googleMap?.moveCamera(cameraPosition)
                    }
                }
            }
        }
    }

    /**
     * Without location permission this does nothing, and the panel keeps its previous state.
     * Otherwise it picks the closest OPEN or BUSY station: with A open at 300 m, B busy at 120 m
     * and C closed at 50 m, B is shown.
     */
    private fun showNearestLocation(locations: List<LocationMapItem>) {
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location: android.location.Location? ->
                    viewModel.currentLocation = location
                    if(location != null) {
                        val nearestLocation = locations.asSequence().filter { it.status == Location.Status.OPEN || it.status == Location.Status.BUSY }.sortedBy { it.location.distanceTo(location) }.firstOrNull()
                        if(nearestLocation != null) {
                            val nearestImage = nearestLocation.image
                            if(nearestImage != null) {
                                // The earlier load on the image view is cleared before the new
                                // one, so a previous station's picture is not shown. If the
                                // station has no image, the old one is left in place.
                                Glide.with(context).clear(nearestLocationImage)
                                Glide.with(context)
                                    .load(GlideUtils.getGlideUrl(nearestImage, context))
                                    .apply(
                                        RequestOptions()
                                            .fitCenter()
                                            .placeholder(R.drawable.station_image_placeholder_thumb)
                                    )
                                    .into(nearestLocationImage)
                            }
                            containerNearestLocation.visibility = View.VISIBLE
                            nearestLocationName.text = nearestLocation.name
                            nearestLocationDistance.text = TextUtils.formatDistance(nearestLocation.location.distanceTo(location))
                            // Tapping the panel selects the nearest station with the zoom
                            // animation, just like a marker tap.
                            containerNearestLocation.setOnClickListener { selectLocation(nearestLocation) }
                        } else {
                            containerNearestLocation.visibility = View.GONE
                        }

                    } else {
                        containerNearestLocation.visibility = View.GONE
                    }
                }
        }
    }

    /**
     * The back press closes the drawer first, then clears a selection, and only then falls through
     * to the default behaviour.
     */
    override fun onBackPressed() {
        if(root.isDrawerOpen(GravityCompat.START)) {
            root.closeDrawer(GravityCompat.START)
        } else  if(viewModel.selectedLocationID != null || viewModel.selectedExternalLocationID != null) {
            deselectLocation()
        } else {
            super.onBackPressed()
        }
    }
}
