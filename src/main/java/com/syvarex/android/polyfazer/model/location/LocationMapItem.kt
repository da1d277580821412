/*
 * Carries the fields needed to show a location on a map and turns them into actions: building an
 * android.location.Location, opening the matching detail screen, or starting directions to its
 * coordinates through a maps URL.
 */
package com.syvarex.android.polyfazer.model.location

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import com.google.android.gms.maps.model.LatLng
import com.syvarex.android.polyfazer.ExternalLocationActivity
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.locations.LocationDetailActivity
import com.syvarex.android.polyfazer.utils.ToastHandler

data class LocationMapItem(val id: Int,
                           val latLng: LatLng,
                           val name: String,
                           val image: String?,
                           val status: Location.Status?,
                           val external: Boolean) {
    /**
     * Built again on every access with an empty provider name, so each caller gets a fresh object.
     */
    val location: android.location.Location get() {
        val location = android.location.Location("")
        location.latitude = latLng.latitude
        location.longitude = latLng.longitude
        return location
    }

    fun startDetailActivity(context: Context) {
        if (external) {
            context.startActivity(ExternalLocationActivity.newIntent(context, id))
        } else {
            context.startActivity(LocationDetailActivity.newIntent(context, id))
        }
    }

    fun navigateTo(context: Context) {
        val intent = Intent(Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?" +
                        "daddr=" + latLng.latitude + "," + latLng.longitude))
        // An app that handles ACTION_VIEW for this URL is needed. Without one, a long toast
        // reports the missing map application instead of the app crashing.
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            ToastHandler.makeText(context, context.getString(R.string.error_missing_map_application), Toast.LENGTH_LONG).show()
        }
    }
}
