package com.syvarex.android.polyfazer.model

import com.google.android.gms.maps.model.LatLng
import com.syvarex.android.polyfazer.model.base.Entity

/**
 * A station's position. location and latLng are computed on each read, so neither Gson nor
 * serialization sees them.
 */
class Coordinates(var latitude: Double = 0.0, var longitude: Double = 0.0) : Entity() {
    val location: android.location.Location
        get() = android.location.Location("").also {
            it.latitude = latitude
            it.longitude = longitude
        }

    /**
     * Null at 0/0, which stands for no position, as in ExternalLocation.getLatLng.
     */
    val latLng: LatLng?
        get() = if (latitude == 0.0 && longitude == 0.0) null else LatLng(latitude, longitude)
}
