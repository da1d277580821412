/*
 * Shows the detail screen for one location, loaded by the ID in the launching intent. onCreate
 * attaches an observer to the view model's location request and then starts the request. On
 * success the result is stored in the view model, initializeViews fills the screen from it, and
 * showDistanceToLocation fills in the distance; on error the activity finishes. Every click
 * listener reads the stored location later, so none of them is attached before it is set. The
 * distance needs fine location permission; when it is missing, the permission is requested and
 * onRequestPermissionsResult calls showDistanceToLocation again once it is granted.
 */
package com.syvarex.android.polyfazer.locations

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.core.BaseActivity
import com.syvarex.android.polyfazer.model.location.Location
import com.syvarex.android.polyfazer.net.core.ErrorResponse
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter
import com.syvarex.android.polyfazer.net.livedata.LiveDataRepository
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequestViewModel
import com.syvarex.android.polyfazer.utils.DisplayUtils
import com.syvarex.android.polyfazer.utils.GlideUtils
import com.syvarex.android.polyfazer.utils.TextUtils
import com.syvarex.android.polyfazer.views.LoadingSpinner
import com.syvarex.android.polyfazer.widget.LinearListView
import retrofit2.Response

class LocationDetailActivity : BaseActivity() {

    companion object {
        private const val EXTRA_LOCATION_ID = "extra_location_id"
        private const val REQUEST_CODE_LOCATION_PERMISSION = 600

        /**
         * Puts the location ID under EXTRA_LOCATION_ID, the only key onCreate reads to decide
         * which location to load.
         */
        fun newIntent(context: Context, locationID: Int): Intent {
            val intent = Intent(context, LocationDetailActivity::class.java)
            intent.putExtra(EXTRA_LOCATION_ID, locationID)
            return intent
        }
    }

    /**
     * Holds the request and the loaded location. location is lateinit and is only set in the
     * observer's onSuccess, so reading it before the request succeeds throws
     * UninitializedPropertyAccessException.
     */
    class LocationDetailViewModel : LiveDataRequestViewModel() {
        val locationRequest = LiveDataRequest<Location>(this)

        lateinit var location: Location
    }

    /**
     * Resolved on first use, which is the observer registration in onCreate, after super.onCreate
     * has run.
     */
    private val viewModel: LocationDetailViewModel by lazy {
        ViewModelProvider(this).get(LocationDetailViewModel::class.java)
    }

    /**
     * Assigned at the end of onCreate. showDistanceToLocation uses it from the observer's
     * onSuccess, and LiveData only delivers to a lifecycle-bound observer once the activity is
     * started, which is after onCreate has returned.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_station_detail)

        findViewById<LoadingSpinner>(R.id.loadingSpinner).setHideContainerVisibility(View.INVISIBLE)

        // The adapter is given the loading spinner. The observer is attached before the request is
        // executed, so the result of this screen's request goes through onSuccess or onError
        // below.
        viewModel.locationRequest.data.observe(this, object : BaseObserverAdapter<Location>(this, findViewById(R.id.loadingSpinner)) {
            override fun onSuccess(result: Location, response: Response<Location>) {
                viewModel.location = result

                initializeViews()

                showDistanceToLocation()
            }

            override fun onError(error: ErrorResponse, response: Response<Location>?): Boolean {
                finish()
                return false
            }
        })

        // A missing extra falls back to -1, and that value is still passed to getLocation.
        val locationID = intent.getIntExtra(EXTRA_LOCATION_ID, -1)
        viewModel.locationRequest.execute(liveDataRepository.getLocation(LiveDataRepository.GetLocationParams(locationID)))

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
    }

    private fun initializeViews() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Uses the location name, or the screen title string when the name is null. The same
        // fallback is applied to the collapsing toolbar title just below.
        findViewById<TextView>(R.id.titleText).text = TextUtils.notNullOrElse(viewModel.location.name, getString(R.string.title_activity_station_detail))

        val collapsingToolbarLayout = findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout)

        collapsingToolbarLayout.setCollapsedTitleTextColor(ContextCompat.getColor(this, android.R.color.white))
        collapsingToolbarLayout.title = TextUtils.notNullOrElse(viewModel.location.name, getString(R.string.title_activity_station_detail))
        collapsingToolbarLayout.setExpandedTitleColor(ContextCompat.getColor(this, R.color.white_transparent))

        // Fade the title out over the last 20% of the collapse range
        findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener(object : AppBarLayout.BaseOnOffsetChangedListener<AppBarLayout> {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                // With totalScrollRange = 500, offset = -500 + 100 = -400. verticalOffset runs
                // from 0 when expanded to -500 when collapsed. At -450, alpha = (500 - 450) / (500
                // - 400) = 0.5, and at -500 it is 0. Any offset above -400 keeps alpha at 1.
                val offset = (-appBarLayout.totalScrollRange + (0.20 * appBarLayout.totalScrollRange.toDouble())).toInt()

                if (verticalOffset <= offset) {
                    val offsetInverse = appBarLayout.totalScrollRange + offset
                    val verticalOffsetInverse = appBarLayout.totalScrollRange + verticalOffset
                    findViewById<TextView>(R.id.titleText).alpha = (verticalOffsetInverse.toFloat() / offsetInverse.toFloat())
                } else {
                    findViewById<TextView>(R.id.titleText).alpha = 1f
                }
            }
        })

        // Only the first image is loaded. With no images, the image view keeps whatever the layout
        // gives it.
        if (viewModel.location.images.isNotEmpty()) {
            Glide.with(this)
                    .load(GlideUtils.getGlideUrl(viewModel.location.images[0].getUrl(this), this))
                    .into(findViewById<ImageView>(R.id.imageLocation))
        }

        findViewById<LinearLayout>(R.id.descriptionHeader).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(LocationDescriptionActivity.newIntent(this@LocationDetailActivity, viewModel.location))
            }
        })

        // When the combined address is null or empty, only the address title is hidden; the
        // address text view keeps its layout content.
        val addressText = viewModel.location.getCombinedAddress(context)
        if (!TextUtils.isNullOrEmpty(addressText)) {
            findViewById<TextView>(R.id.address).text = TextUtils.notNullOrElse(addressText, "")
        } else {
            findViewById<TextView>(R.id.textLocationAddressTitle).visibility = View.GONE
        }

        // Without an operator, its header, phone and contact views are all hidden.
        if (viewModel.location.operator != null) {
            TextUtils.setText(findViewById<TextView>(R.id.textOperatorPhone), viewModel.location.operator!!.phone, true)
            TextUtils.setText(findViewById<TextView>(R.id.textOperatorAddress), viewModel.location.operator!!.getContactInfoText(this), true)
        } else {
            findViewById<TextView>(R.id.textOperatorAddressHeader).visibility = View.GONE
            findViewById<TextView>(R.id.textOperatorPhone).visibility = View.GONE
            findViewById<TextView>(R.id.textOperatorAddress).visibility = View.GONE
        }

        // The whole contact card goes only when both the address and the operator are missing.
        if (TextUtils.isNullOrEmpty(addressText) && viewModel.location.operator == null) {
            findViewById<LinearLayout>(R.id.containerContact).visibility = View.GONE
        }

        // The instructions card is hidden when there are no directions. The adapter below is still
        // filled from localizedDirections either way.
        if (viewModel.location.directions.isEmpty()) {
            findViewById<CardView>(R.id.containerInstructions).visibility = View.GONE
        }

        val directionsAdapter = DirectionsAdapter(this)
        directionsAdapter.addAll(viewModel.location.localizedDirections)
        findViewById<LinearListView>(R.id.listViewInstructions).adapter = directionsAdapter

        // Visibility is read after the toggle, so the arrow shows the new state: roll up when the
        // content is now visible.
        findViewById<CardView>(R.id.containerInstructions).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                DisplayUtils.toggleVisibility(findViewById(R.id.contentInstructions))
                toggleExpandArrow(findViewById(R.id.buttonExpandInstructions), (findViewById<CardView>(R.id.contentInstructions).visibility == View.VISIBLE))
            }
        })

        // The header text is set in three steps: first today's regular hours, then an exception
        // for today if there is one, and finally the status block below, which can overwrite it.
        val openingHoursAdapter = OpeningHourAdapter(this)
        openingHoursAdapter.fromLocationOpeningTimes(viewModel.location.openingTimes)
        findViewById<LinearListView>(R.id.listViewOpeningHours).adapter = openingHoursAdapter
        // The header shows today's line with each ", " turned into a line break. When there are
        // exceptions, the exception adapter's text for today replaces it below, if there is one.
        findViewById<TextView>(R.id.textOpeningHoursHeader).text = openingHoursAdapter.todaysText.replace(", ", "\n")

        if (!viewModel.location.openingTimes.hasExceptions()) {
            findViewById<View>(R.id.separatorOpeningHoursExceptions).visibility = View.GONE
        } else {
            val openingHoursExceptionAdapter = OpeningHourExceptionAdapter(this)
            openingHoursExceptionAdapter.addAll(viewModel.location.openingTimes)
            findViewById<LinearListView>(R.id.listViewOpeningHoursExceptions).adapter = openingHoursExceptionAdapter

            // An exception for today replaces the header; otherwise the regular hours stay.
            val header = findViewById<TextView>(R.id.textOpeningHoursHeader)
            header.text = TextUtils.notNullOrElse(openingHoursExceptionAdapter.todaysText, header.text.toString())
        }

        // CLOSED turns the header red but keeps the hours text. BROKEN and BUSY also replace the
        // hours text with a status string, in red and yellow respectively. Any other status uses
        // the primary color.
        if (viewModel.location.status == Location.Status.CLOSED) {
            findViewById<TextView>(R.id.textOpeningHoursHeader).setTextColor(ContextCompat.getColor(this@LocationDetailActivity, R.color.red))
        } else if (viewModel.location.status == Location.Status.BROKEN) {
            findViewById<TextView>(R.id.textOpeningHoursHeader).setTextColor(ContextCompat.getColor(this@LocationDetailActivity, R.color.red))
            findViewById<TextView>(R.id.textOpeningHoursHeader).setText(R.string.station_status_out_of_order)
        } else if (viewModel.location.status == Location.Status.BUSY) {
            findViewById<TextView>(R.id.textOpeningHoursHeader).setTextColor(ContextCompat.getColor(this@LocationDetailActivity, R.color.yellow))
            findViewById<TextView>(R.id.textOpeningHoursHeader).setText(R.string.station_status_busy)
        } else {
            findViewById<TextView>(R.id.textOpeningHoursHeader).setTextColor(ContextCompat.getColor(this@LocationDetailActivity, R.color.color_primary))
        }

        // These views are only ever made visible here. When the flag is false they keep their
        // layout visibility.
        if (viewModel.location.isChargingWhenClosed) {
            findViewById<View>(R.id.separatorChargingWhenClosed).visibility = View.VISIBLE
            findViewById<TextView>(R.id.textChargingWhenClosed).visibility = View.VISIBLE
        }

        // The card is hidden for null or empty info, and otherwise the text is rendered as HTML.
        val currentInfoText = viewModel.location.getCurrentInfo(this)
        findViewById<CardView>(R.id.containerCurrentInfo).visibility = if (TextUtils.isNullOrEmpty(currentInfoText)) View.GONE else View.VISIBLE

        if (TextUtils.isNotNullOrEmpty(currentInfoText)) {
            findViewById<TextView>(R.id.textCurrentInfo).text = TextUtils.getHtmlText(currentInfoText)
        }

        // Same toggle-then-read order as the instructions card, so the opening-hours arrow matches
        // the new visibility.
        findViewById<LinearLayout>(R.id.containerOpeningHours).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                DisplayUtils.toggleVisibility(findViewById(R.id.contentOpeningHours))
                toggleExpandArrow(findViewById(R.id.buttonExpandOpeningHours), findViewById<CardView>(R.id.contentOpeningHours).visibility == View.VISIBLE)
            }
        })

        // Only the location ID is passed to the report screen.
        findViewById<LinearLayout>(R.id.containerReportProblem).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(ReportProblemActivity.newIntent(this@LocationDetailActivity, viewModel.location.locationID))
            }
        })

        // Same toggle-then-read order for the contact section.
        findViewById<LinearLayout>(R.id.containerContact).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                DisplayUtils.toggleVisibility(findViewById(R.id.contentContact))
                toggleExpandArrow(findViewById(R.id.buttonExpandContact), findViewById<CardView>(R.id.contentContact).visibility == View.VISIBLE)
            }
        })

        // Navigation is handed to the location itself, with this activity as the context.
        findViewById<FloatingActionButton>(R.id.buttonNavigate).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                viewModel.location.navigateTo(this@LocationDetailActivity)
            }
        })

        // The connector selection screen receives the whole location, not just its ID. The button
        // label also comes from the location.
        findViewById<LinearLayout>(R.id.buttonCharge).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(ConnectorSelectionActivity.newIntent(this@LocationDetailActivity, viewModel.location))
            }
        })
        findViewById<TextView>(R.id.textChargeButton).text = viewModel.location.getChargeButtonText(this)

        // When the location is not enabled, the charge button is hidden and a notice card is
        // shown. The status block below still sets isEnabled on the hidden button, but that does
        // not make it visible again.
        if (!viewModel.location.isPolyfazerEnabled) {
            findViewById<CardView>(R.id.containerPolyfazerDisabled).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.buttonCharge).visibility = View.GONE
        }

        // BROKEN always disables charging. CLOSED disables it unless one of the location's EVSEs
        // has an active session owned by the current user. For example, with two EVSEs where only
        // the second has a session with mainUser's userID, the loop re-enables the button on the
        // second EVSE and stops. Every other status shows the button enabled and hides the
        // out-of-order text.
        if (viewModel.location.status == Location.Status.BROKEN) {
            findViewById<TextView>(R.id.textOutOfOrder).visibility = View.VISIBLE
            findViewById<TextView>(R.id.textOutOfOrder).setText(R.string.station_status_out_of_order)
            findViewById<LinearLayout>(R.id.buttonCharge).isEnabled = false
        }
        else if (viewModel.location.status == Location.Status.CLOSED) {
            findViewById<TextView>(R.id.textOutOfOrder).visibility = View.VISIBLE
            findViewById<TextView>(R.id.textOutOfOrder).setText(R.string.station_status_closed)
            findViewById<LinearLayout>(R.id.buttonCharge).isEnabled = false

            // The current user may still reach a session already running on this closed location
            for (evse in viewModel.location.evses) {
                // EVSEs with no active session are skipped without comparing user IDs.
                if (evse.activeSession != null) {
                    if (evse.activeSession!!.userID == mainUser.userID) {
                        findViewById<LinearLayout>(R.id.buttonCharge).isEnabled = true
                        break
                    }
                }
            }
        } else {
            findViewById<TextView>(R.id.textOutOfOrder).visibility = View.GONE
            findViewById<LinearLayout>(R.id.buttonCharge).isEnabled = true
        }
    }

    /**
     * Without permission, this only asks for it and returns; the distance is filled in later
     * through onRequestPermissionsResult. With permission, a null last known location leaves the
     * distance text untouched. A location with no coordinates clears the text. Otherwise the
     * result of distanceTo between the two points is formatted by TextUtils.formatDistance.
     */
    private fun showDistanceToLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_CODE_LOCATION_PERMISSION)
        } else {
            fusedLocationClient.lastLocation
                    .addOnSuccessListener(object : OnSuccessListener<android.location.Location> {
                        override fun onSuccess(location: android.location.Location?) {
                            if (location != null) {
                                if (viewModel.location.coordinates != null) {
                                    findViewById<TextView>(R.id.textDistance).text =  TextUtils.formatDistance(viewModel.location.coordinates!!.location.distanceTo(location))
                                } else {
                                    findViewById<TextView>(R.id.textDistance).text = ""
                                }
                            }
                        }
                    })
        }
    }

    /**
     * Retries only for this screen's request code, when the first result is a grant. A denial, or
     * an empty result array from a cancelled request, leaves the distance as it is and does not
     * ask again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQUEST_CODE_LOCATION_PERMISSION && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showDistanceToLocation()
        }
    }

    /**
     * Shows the roll-up icon while the section is open and the roll-down icon while it is closed.
     */
    private fun toggleExpandArrow(button: ImageView, open: Boolean) {
        button.setImageResource(if (open) R.drawable.ic_roll_up else R.drawable.ic_roll_down)
    }

}
