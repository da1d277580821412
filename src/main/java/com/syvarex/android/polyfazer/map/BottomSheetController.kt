/*
 * Drives a map bottom sheet that shows details of one selected location. open() fills the sheet's
 * views: name, a notice for external stations, distance from the device's last known position and
 * an image. It rebinds the navigate and detail click handlers, then posts expansion to the sheet.
 * close() locks dragging and collapses the sheet. The behavior callback set in init notifies the
 * listener when the sheet slides fully down, and zeroes the peek height on collapse so a collapsed
 * sheet is hidden entirely. The views are reused across calls, so open() resets every field each
 * time.
 */
package com.syvarex.android.polyfazer.map

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.ActivityCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.model.location.LocationMapItem
import com.syvarex.android.polyfazer.utils.GlideUtils
import com.syvarex.android.polyfazer.utils.TextUtils
import com.syvarex.android.polyfazer.utils.ToastHandler
import com.syvarex.android.polyfazer.views.LockableBottomSheetBehavior

class BottomSheetController(val context: Context, val bottomSheet: View, val callback: BottomSheetEventListener) {

    /**
     * The cast fails with ClassCastException unless the layout gives this view a
     * LockableBottomSheetBehavior.
     */
    private val bottomSheetBehavior = BottomSheetBehavior.from<View>(bottomSheet) as LockableBottomSheetBehavior<View>

    private val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)

    private val content: View = bottomSheet.findViewById(R.id.bottomSheetContent)

    private val image: ImageView = bottomSheet.findViewById(R.id.image)

    private val providerText: TextView = bottomSheet.findViewById(R.id.providerText)

    private val title: TextView = bottomSheet.findViewById(R.id.textPromoTitle)

    private val locationInfo: TextView = bottomSheet.findViewById(R.id.locationInfo)

    private val distance: TextView = bottomSheet.findViewById(R.id.distance)

    private val container: View = bottomSheet.findViewById(R.id.container)

    private val navigateButton: View = bottomSheet.findViewById(R.id.navigateButton)

    private val detailButton: View = bottomSheet.findViewById(R.id.buttonLocationDetail)

    init {
        bottomSheetBehavior.setBottomSheetCallback(object: BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // In BottomSheetBehavior an offset of 0 is the collapsed position and 1 is fully
                // expanded, so this fires once the sheet reaches the bottom.
                if (slideOffset == 0f) {
                    callback.onClose()
                }
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    // With a peek height of 0 the collapsed sheet leaves no visible strip above
                    // the map.
                    bottomSheetBehavior.peekHeight = 0
                }
            }

        })
    }

    fun open(location: LocationMapItem) {
        // Dragging is enabled only while a location is shown; close() turns it off again.
        bottomSheetBehavior.isAllowDragging = true
        // set infos
        title.text = location.name

        if (location.external) {
            locationInfo.text = context.getString(R.string.text_cannot_control_this_station)
        } else {
            // Cleared explicitly because the same TextView may still hold the notice from a
            // previously opened external location.
            locationInfo.text = null
        }

        // The placeholder stays if the permission is missing or there is no last known location;
        // otherwise it is replaced asynchronously once the location task succeeds.
        distance.text = "-"
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.lastLocation.addOnSuccessListener(object: OnSuccessListener<Location> {
                override fun onSuccess(lastLocation: Location?) {
                    if (lastLocation != null) {
                        // distanceTo gives metres as a Float, for example 1500f, which
                        // formatDistance turns into display text.
                        distance.text = TextUtils.formatDistance(location.location.distanceTo(lastLocation))
                    }
                }
            })
        }

        // Listeners are replaced on every open so that they capture the location currently shown.
        navigateButton.setOnClickListener {
            location.navigateTo(context)
        }
        navigateButton.setOnLongClickListener {
            ToastHandler.makeShort(context, R.string.navigate_to_station_button)
            true
        }
        if (location.image != null) {
            // Clearing first cancels any load still pending for this ImageView, so an earlier
            // location's image cannot arrive after the new one.
            Glide.with(context).clear(image)
            Glide.with(context).load(GlideUtils.getGlideUrl(location.image, context))
                .apply(RequestOptions().fitCenter().placeholder(R.drawable.station_image_placeholder_thumb)).into(image)
        } else {
            Glide.with(context).clear(image)
            image.setImageResource(R.drawable.station_image_placeholder_thumb)
        }


        container.setOnClickListener {
            location.startDetailActivity(context)
        }
        detailButton.setOnClickListener {
            location.startDetailActivity(context)
        }

        // eventually expand bottom sheet
        content.requestLayout()
        // Expansion is posted so it runs after the layout pass requested on the content, letting
        // the sheet expand to the height of the newly bound content.
        bottomSheet.post(object : Runnable {
            override fun run() {
                bottomSheet.requestLayout()
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        })
    }

    fun close() {
        bottomSheetBehavior.isAllowDragging = false
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    interface BottomSheetEventListener {
        fun onClose()
    }
}
