/*
 * Places location markers on a GoogleMap and changes their icons when one is selected. addMarkers
 * creates one marker per item and stores both marker and item under the item id, in separate
 * tables for regular and external items. Each marker's snippet carries that id, with an "E:"
 * prefix for external ones, so a tapped marker can be traced back to its item. selectMarker and
 * deselectMarker keep at most one marker in the selected look, and setMarkerIcon picks a scaled
 * bitmap by external flag, status and selection, decoding each drawable only once into
 * bitmapCache.
 */
package com.syvarex.android.polyfazer.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.model.location.Location
import com.syvarex.android.polyfazer.model.location.LocationMapItem

class MapMarkerController(val context: Context) {
    // keep markers to be able to change icon if marker is selected or deselected
    private var markers: HashMap<Int, Marker> = HashMap()
    /**
     * Same id-to-marker table for external items; since it is looked up separately, a regular and
     * an external item may share an id without clashing.
     */
    private var externalMarkers: HashMap<Int, Marker> = HashMap()

    // keep current selected marker
    private var selectedMarker: Marker? = null

    // for determining if a marker belongs to a location or
    // to an external location
    // the map locationID maps to the same index in the marker set
    private var locations: HashMap<Int, LocationMapItem> = HashMap()
    private var externalLocations: HashMap<Int, LocationMapItem> = HashMap()

    // map resource ID to bitmap resource
    private var bitmapCache: MutableMap<Int, Bitmap> = HashMap()

    /**
     * Resets the map, every table and the selection together, so no lookup returns a marker that
     * is no longer drawn; bitmapCache is kept because decoded icons stay valid.
     */
    fun clearMarkers(googleMap: GoogleMap) {
        googleMap.clear()
        markers.clear()
        externalMarkers.clear()
        selectedMarker = null
        locations.clear()
        externalLocations.clear()

    }

    // display markers on map
    fun addMarkers(googleMap: GoogleMap, newLocations: List<LocationMapItem>) {
        // Each item gets a new marker; an id already present in the matching table is overwritten,
        // so the earlier marker stays drawn but is no longer tracked.
        newLocations.forEach {
            val markerOptions = MarkerOptions().position(it.latLng)
            // The snippet is the only link from a Marker back to its item, parsed later by
            // getIdFromSnippet.
            markerOptions.snippet(getSnippetContent(it.id, it.external))
            val marker = googleMap.addMarker(markerOptions)
            // New markers start in the unselected look.
            setMarkerIcon(it, marker, false)

            // external locations are kept apart from the regular ones
            if (!it.external) {
                markers[it.id] = marker
                locations[it.id] = it
            } else {
                externalMarkers[it.id] = marker
                externalLocations[it.id] = it
            }
        }
    }

    /**
     * Encodes the id for the snippet, e.g. external id 42 gives "E:42" while regular id 42 gives
     * "42".
     */
    private fun getSnippetContent(id: Int, external: Boolean): String {
        return if (external) {
            "E:" + id
        } else {
            id.toString()
        }
    }

    /**
     * Reverses getSnippetContent: "E:42" is split on the colon and yields 42, "42" is parsed
     * directly, and any other text makes toInt throw NumberFormatException.
     */
    private fun getIdFromSnippet(snippet: String): Int {
        return if (snippet.startsWith("E")) {
            snippet.split(":")[1].toInt()
        } else {
            snippet.toInt()
        }

    }

    private fun isMarkerForExternalLocation(marker: Marker): Boolean {
        return marker.snippet.startsWith("E")
    }

    /**
     * Maps a marker, e.g. one passed to a click listener, back to its item; returns null when the
     * id is not in the matching table, as after clearMarkers.
     */
    fun getLocationFromMarker(marker: Marker): LocationMapItem? {
        return if (isMarkerForExternalLocation(marker)) {
            externalLocations[getIdFromSnippet(marker.snippet)]
        } else {
            locations[getIdFromSnippet(marker.snippet)]
        }
    }

    /**
     * Clears the previous selection first so only one marker shows a selected icon; if the item
     * has no marker, selectedMarker ends up null.
     */
    fun selectMarker(location: LocationMapItem) {
        deselectMarker()

        val marker = if (location.external) {
            externalMarkers.get(location.id)
        } else {
            markers.get(location.id)

        }
        marker?.let {
            setMarkerIcon(location, marker, true)
        }
        selectedMarker = marker
    }

    /**
     * The item is looked up again from the snippet because choosing the icon needs its external
     * flag and status.
     */
    fun deselectMarker() {
        selectedMarker?.let { marker ->
            val location = if (isMarkerForExternalLocation(marker)) {
                externalLocations[getIdFromSnippet(marker.snippet)]
            } else {
                locations[getIdFromSnippet(marker.snippet)]
            }
            location?.let {
                setMarkerIcon(
                    it,
                    marker,
                    false
                )
            }
        }
        selectedMarker = null
    }

    /**
     * Selected icons use anchor y 0.6 instead of 0.5, shifting the image relative to the map
     * position; regular icons are colored by status: OPEN green, BUSY yellow, any other status
     * red.
     */
    private fun setMarkerIcon(location: LocationMapItem, marker: Marker, selected: Boolean) {
        if (location.external) {
            if (selected) {
                marker.setAnchor(0.5F, 0.6F)
                marker.setIcon(
                    BitmapDescriptorFactory.fromBitmap(
                        getBitmapFromCache(
                            R.drawable.marker_grey_selected,
                            2.0,
                            2.0
                        )
                    )
                )
            } else {
                // Unselected external icons are shrunk to a third of the drawable's size, while
                // every other icon is halved.
                marker.setAnchor(0.5F, 0.5F)
                marker.setIcon(
                    BitmapDescriptorFactory.fromBitmap(
                        getBitmapFromCache(
                            R.drawable.marker_grey,
                            3.0,
                            3.0
                        )
                    )
                )
            }
        } else {
            if (selected) {
                marker.setAnchor(0.5F, 0.6F)
                marker.setIcon(
                    BitmapDescriptorFactory.fromBitmap(
                        when (location.status) {
                            Location.Status.OPEN -> getBitmapFromCache(
                                R.drawable.marker_green_selected,
                                2.0,
                                2.0
                            )
                            Location.Status.BUSY -> getBitmapFromCache(
                                R.drawable.marker_yellow_selected,
                                2.0,
                                2.0
                            )
                            else -> getBitmapFromCache(R.drawable.marker_red_selected, 2.0, 2.0)
                        }
                    )
                )
            } else {
                marker.setAnchor(0.5F, 0.5F)
                marker.setIcon(
                    BitmapDescriptorFactory.fromBitmap(
                        when (location.status) {
                            Location.Status.OPEN -> getBitmapFromCache(
                                R.drawable.marker_green,
                                2.0,
                                2.0
                            )
                            Location.Status.BUSY -> getBitmapFromCache(
                                R.drawable.marker_yellow,
                                2.0,
                                2.0
                            )
                            else -> getBitmapFromCache(R.drawable.marker_red, 2.0, 2.0)
                        }
                    )
                )
            }
        }
    }

    /**
     * Decodes and downscales a drawable once per resource ID; later calls return the cached bitmap
     * whatever scale is passed, so each resource must always be requested with the same scale.
     * Example: a 120x90 drawable at scale 2.0 becomes 60x45, and at 3.0 a 100 px width truncates
     * to 33.
     */
    private fun getBitmapFromCache(resourceID: Int, scaleX: Double, scaleY: Double): Bitmap {
        var cachedImage = bitmapCache[resourceID]
        if (cachedImage == null) {
            val image = BitmapFactory.decodeResource(context.resources, resourceID)
            cachedImage = Bitmap.createScaledBitmap(
                image,
                (image.width / scaleX).toInt(),
                (image.height / scaleY).toInt(),
                false
            )
            bitmapCache[resourceID] = cachedImage
        }
        return cachedImage
    }

}
