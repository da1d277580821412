/*
 * Represents a location with address, provider, images, connectors and descriptions. getLatLng
 * derives the coordinates, and getLocation and navigateTo both build on it, yielding null or doing
 * nothing when it returns null.
 */
package com.syvarex.android.polyfazer.model.location

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.widget.Toast

import com.google.android.gms.maps.model.LatLng
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.model.base.Entity
import com.syvarex.android.polyfazer.utils.ToastHandler

data class ExternalLocation(val id: Int,
                            val name: String?,
                            val address: Address,
                            val providerDisplayName: String?,
                            val images: List<Image>,
                            val connectors: List<ExternalConnector>,
                            val descriptions: List<DisplayText>) : Entity() {

    // No coordinates when both latitude and longitude are 0.0
    fun getLatLng() : LatLng? {
        // Only the pair of zeros counts as missing; latitude 0.0 with longitude 12.5 still yields
        // a LatLng.
        return if ((address.latitude==0.0)&&(address.longitude==0.0)) null else LatLng(address.latitude, address.longitude)
    }

    fun getLocation() : Location? {
        val latLng = getLatLng()
        var location : Location? = null
        if (latLng != null) {
            // The Location gets an empty provider name and carries only latitude and longitude.
            location = Location("")
            location.latitude = latLng.latitude
            location.longitude = latLng.longitude
        }
        return location
    }

    fun navigateTo(context: Context) {
        val latLng = getLatLng()
        if (latLng!=null) {
            // The destination is sent as the daddr query of a maps URL, which ACTION_VIEW hands to
            // any app that can open it.
            val intent = Intent(Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?daddr=${latLng.latitude},${latLng.longitude}"))
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                ToastHandler.makeText(context, context.getString(R.string.error_missing_map_application), Toast.LENGTH_LONG).show()
            }
        }
    }


}
