/*
 * Shows one external location fetched by an integer ID that newIntent puts into the launch intent.
 * onCreate starts observing the view model's request before executing the fetch. A successful
 * result is stored in the view model, then createUI fills the screen from it and
 * showDistanceToLocation adds the user's distance. An error closes the activity. The distance
 * needs fine location permission: without it the permission is requested, and
 * onRequestPermissionsResult calls showDistanceToLocation again once it is granted.
 */
package com.syvarex.android.polyfazer

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.syvarex.android.polyfazer.core.BaseActivity
import com.syvarex.android.polyfazer.locations.ConnectorInfoAdapter
import com.syvarex.android.polyfazer.model.location.ExternalLocation
import com.syvarex.android.polyfazer.net.core.ErrorResponse
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequestViewModel
import com.syvarex.android.polyfazer.utils.DisplayTextSelector
import com.syvarex.android.polyfazer.utils.GlideUtils
import com.syvarex.android.polyfazer.utils.TextUtils
import com.syvarex.android.polyfazer.utils.TextUtils.getHtmlText
import com.syvarex.android.polyfazer.utils.TextUtils.isNotNullOrEmpty
import com.syvarex.android.polyfazer.utils.TextUtils.notNullOrElse
import com.syvarex.android.polyfazer.views.LoadingSpinner
import com.syvarex.android.polyfazer.widget.LinearListView
import retrofit2.Response
import java.util.ArrayList
import java.util.HashMap

class ExternalLocationActivity : BaseActivity() {

    /**
     * Assigned in onCreate and read only by showDistanceToLocation, which runs after a successful
     * load or a permission grant.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    companion object {
        private const val EXTRA_LOCATION_ID = "extra_external_location_id"
        /**
         * Passed to requestPermissions and matched again in onRequestPermissionsResult so that
         * only this request triggers the distance lookup.
         */
        private const val REQUEST_CODE_LOCATION_PERMISSION = 600

        /**
         * onCreate reads the ID back with a default of -1, so an intent built some other way still
         * starts a fetch, for ID -1.
         */
        fun newIntent(
            context: Context,
            externalLocationID: Int
        ): Intent {
            val intent = Intent(context, ExternalLocationActivity::class.java)
            intent.putExtra(EXTRA_LOCATION_ID, externalLocationID)
            return intent
        }
    }

    /**
     * Obtained through ViewModelProvider, so the same instance, and the loaded location in it, is
     * returned again after a configuration change.
     */
    private lateinit var viewModel: ExternalLocationDetailViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_external_location)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel =
            ViewModelProvider(this).get(
                ExternalLocationDetailViewModel::class.java
            )

        findViewById<LoadingSpinner>(R.id.loadingSpinner).setHideContainerVisibility(View.INVISIBLE)
        // The observer is bound to this activity's lifecycle and gets the loading spinner, so
        // callbacks stop when the activity is destroyed.
        viewModel.locationRequest.data.observe(
            this,
            object : BaseObserverAdapter<ExternalLocation>(
                this,
                findViewById(R.id.loadingSpinner)
            ) {
                override fun onError(
                    error: ErrorResponse,
                    response: Response<ExternalLocation>?
                ): Boolean {
                    // The screen cannot be built without a location, because createUI reads the
                    // lateinit field, so it closes and still returns whatever the base adapter
                    // decides.
                    finish()
                    return super.onError(error, response)
                }

                override fun onSuccess(
                    result: ExternalLocation,
                    response: Response<ExternalLocation>
                ) {
                    // Must be set before createUI and showDistanceToLocation. Both read this
                    // lateinit field, and reading it unset throws
                    // UninitializedPropertyAccessException.
                    viewModel.location = result
                    Log.d(TAG, "Station ${viewModel.location}")
                    createUI()
                    showDistanceToLocation()

                }

            })
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // A missing extra yields -1, which is passed unchanged to the repository.
        viewModel.locationRequest.execute(
            liveDataRepository.getExternalLocation(
                intent.getIntExtra(
                    EXTRA_LOCATION_ID,
                    -1
                )
            )
        )


    }


    /**
     * Fills every view from viewModel.location, so it may only run after onSuccess has stored the
     * result.
     */
    private fun createUI() {
        Log.d(TAG, "Creating UI")
        val context = this@ExternalLocationActivity
        //init the header
        findViewById<TextView>(R.id.textTitle).text = viewModel.location.name
        val collapsingToolbar: CollapsingToolbarLayout =
            findViewById(R.id.collapsingToolbarLayout)
        collapsingToolbar
            .setCollapsedTitleTextColor(
                ContextCompat.getColor(
                    context, android.R.color.white
                )
            )
        collapsingToolbar
            .setTitle(
                viewModel.location.name.notNullOrElse(
                    getString(R.string.title_activity_station_detail)
                )
            )
        collapsingToolbar.setExpandedTitleColor(
            ContextCompat.getColor(
                context,
                R.color.white_transparent
            )
        )
        findViewById<AppBarLayout>(R.id.appBarLayout)
            .addOnOffsetChangedListener(object :
                AppBarLayout.BaseOnOffsetChangedListener<AppBarLayout> {
                override fun onOffsetChanged(view: AppBarLayout, verticalOffset: Int) {
                    // Worked example with totalScrollRange 500: threshold is (-500 + 500 *
                    // 0.2).toInt() = -400. verticalOffset runs from 0 (expanded) to -500
                    // (collapsed). At -400 alpha is (500 - 400) / (500 - 400) = 1, at -450 it is
                    // 50 / 100 = 0.5, and at -500 it is 0.
                    val percentToStartAppearing = 0.2
                    // title fades out over the last part of the collapse
                    val threshold =
                        (
                            -view.totalScrollRange +
                                    view.totalScrollRange *
                                    percentToStartAppearing
                        ).toInt()
                    if (verticalOffset <= threshold) {
                        val myVerticalOffset =
                            view.totalScrollRange + verticalOffset
                        val alphaPercent = myVerticalOffset.toFloat() / (view.totalScrollRange + threshold)
                        findViewById<TextView>(R.id.textTitle).alpha = alphaPercent
                    } else {
                        // Above the threshold the title stays fully opaque. This also restores it
                        // when the bar expands again.
                        findViewById<TextView>(R.id.textTitle).alpha = 1f
                    }

                }
            })

        // Only the first image is shown. With no images, or an empty URL, the image view keeps
        // whatever the layout gives it.
        val imageToUse = viewModel.location.images.firstOrNull()

        if (imageToUse != null && imageToUse.getUrl(context).isNotNullOrEmpty()) {
            Glide.with(this)
                .load(GlideUtils.getGlideUrl(imageToUse.getUrl(context), context))
                .apply(RequestOptions.centerCropTransform())
                .transition(
                    DrawableTransitionOptions
                        .withCrossFade(300)
                )
                .into(findViewById(R.id.imageLocation))
        }


        //Will pull out the distinct connector types supported here
        val connectorAdapter = ConnectorInfoAdapter(context)
        // Keyed by the technical info text, so connectors with identical text share one row. The
        // first one seeds the row with its numberOfConnectors, and later ones call incrementNumber
        // on it. HashMap has no defined order, so row order may differ from the location's
        // connector order.
        val connectors = HashMap<String, ConnectorInfoAdapter.ConnectorInfo>()
        viewModel.location.connectors.forEach {
            val text = it.getTechnicalInfoText(context)
            if (connectors.containsKey(text)) {
                connectors[text]?.incrementNumber()
            } else {
                connectors[text] =
                    ConnectorInfoAdapter.ConnectorInfo(
                        text,
                        null,
                        it.numberOfConnectors
                    )
            }
        }
        connectorAdapter.addAll(ArrayList(connectors.values))
        findViewById<LinearListView>(R.id.listViewConnectors)
            .setAdapter(connectorAdapter)
        // The connectors card is hidden when grouping produced no rows, for example when the
        // location lists no connectors.
        findViewById<CardView>(R.id.containerConnectors).apply {
            visibility = if (connectorAdapter.isEmpty()) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }

        // May be null when no localized description is available. getHtmlText is still called on
        // it, and the container is hidden below in that case.
        val descriptionToDisplay =
            DisplayTextSelector.getLocalizedText(viewModel.location.descriptions)
        findViewById<TextView>(R.id.textDescription).text =
            descriptionToDisplay.getHtmlText()
        if (descriptionToDisplay == null) {
            findViewById<LinearLayout>(R.id.containerDescription)
                .visibility = View.GONE
        }
        // When the URL is null or empty, textUrl keeps the layout's own text.
        if (viewModel.location.address.url.isNotNullOrEmpty()) {
            findViewById<TextView>(R.id.textUrl).text = viewModel.location.address.url
        }
        findViewById<TextView>(R.id.textAddress).text =
            viewModel.location.address.getCombinedAddress(context)

        // The click reads viewModel.location at click time, which is already set because this
        // listener is only attached inside createUI.
        findViewById<FloatingActionButton>(R.id.buttonNavigate).setOnClickListener {
            viewModel.location.navigateTo(this@ExternalLocationActivity)
        }
        Log.d(TAG, "UI Created")

    }

    /**
     * Without fine location permission it only requests it, and the result comes back through
     * onRequestPermissionsResult. With permission it uses the last cached fix. That fix can be
     * null, for example when no fix is cached, and then nothing is shown. The distance is also
     * skipped when the location has no coordinates. Location.distanceTo returns metres, which are
     * passed to formatDistance.
     */
    private fun showDistanceToLocation() {

        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                REQUEST_CODE_LOCATION_PERMISSION
            )
        } else {
            fusedLocationClient.lastLocation.addOnSuccessListener(
                object : OnSuccessListener<Location> {
                    override fun onSuccess(userLocation: Location?) {
                        if (userLocation != null) {
                            val stationLocation = viewModel.location.getLocation()
                            if (stationLocation != null) {
                                findViewById<TextView>(R.id.textDistance).text =
                                    TextUtils.formatDistance(
                                        stationLocation.distanceTo(userLocation)
                                    )
                            }
                        }
                    }
                })
        }
    }

    /**
     * Retries only for this screen's request code and only when the first result is
     * PERMISSION_GRANTED. An empty array, as when the dialog is dismissed, or a denial leaves the
     * distance text untouched and does not ask again.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_LOCATION_PERMISSION) {
            if (grantResults.isNotEmpty()) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showDistanceToLocation()

                }

            }
        }
    }


    /**
     * Nested view model that holds the request whose LiveData onCreate observes, and the loaded
     * location. location is set only in onSuccess and must not be read before that.
     */
    class ExternalLocationDetailViewModel : LiveDataRequestViewModel() {
        val locationRequest = LiveDataRequest<ExternalLocation>(this)
        lateinit var location: ExternalLocation
    }
}
