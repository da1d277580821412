/*
 * Models a charging location that Gson fills from JSON, with its EVSEs, coordinates, opening times
 * and images. The ConnectorHolder queries check every connector of every EVSE and return at the
 * first match. The text search checks the name and then each EVSE's physical reference. navigateTo
 * sends the coordinates to a map app.
 */
package com.syvarex.android.polyfazer.model.location

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.google.gson.annotations.SerializedName
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.model.Coordinates
import com.syvarex.android.polyfazer.model.DisplayText
import com.syvarex.android.polyfazer.model.Image
import com.syvarex.android.polyfazer.model.base.Entity
import com.syvarex.android.polyfazer.utils.ToastHandler

open class LocationState : Entity(), ConnectorHolder {

    /**
     * The private setters keep these fields read-only for callers, while Gson still sets them by
     * reflection from JSON.
     */
    var locationID: Int = 0
        private set

    val evses = mutableListOf<EVSEState>()

    val coordinates = Coordinates()

    var status: Location.Status? = null
        private set

    var country: String? = null
        private set

    var isDevelopment: Boolean = false

    @SerializedName("opening_times")
    var openingTimes: Hours? = null
        private set

    // Falls back to an empty list when the deserialized value is missing
    val images: MutableList<Image>? = mutableListOf()
        get() = if (field != null) field else mutableListOf()

    /**
     * The force-unwrap relies on the images getter, which returns an empty list in place of null;
     * an empty list gives null here.
     */
    val firstImage: Image?
        get() {
            val imageList = images!!
            return if (imageList.count() > 0) imageList[0] else null
        }

    val name = ""

    var polyfazerEnabled = false
        private set

    var currentInfoList: List<DisplayText>? = null
        private set


    /**
     * Only the exact point 0.0, 0.0 is skipped, so a location with just one zero coordinate still
     * opens the map.
     */
    fun navigateTo(context: Context) {
        // Return if location is empty
        if (this.coordinates.latitude == 0.0 && this.coordinates.longitude == 0.0) return

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=${this.coordinates.latitude},${this.coordinates.longitude}"))
        // If no installed app handles this view Intent, ActivityNotFoundException is caught and
        // shown as a long toast rather than crashing.
        try {
            context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            ToastHandler.makeText(context, context.getString(R.string.error_missing_map_application), Toast.LENGTH_LONG).show()
        }
    }

    override fun containsStandardType(standard: Standard.StandardType) : Boolean {
        this.evses.forEach { evse ->
            evse.connectors.forEach { connector ->
                if (connector.standard == null) connector.standard = Standard.StandardType.UNKNOWN
                if (standard == connector.standard) return true
            }
        }

        return false
    }

    override fun containsPowerOutputAtLeast(powerOutput: Int) : Boolean {
        this.evses.forEach { evse ->
            evse.connectors.forEach { connector ->
                if (connector.powerOutput >= powerOutput) return true
            }
        }

        return false
    }

    /**
     * An empty query returns true at once, because every string contains "". EVSEs with a null
     * physical reference never match.
     */
    fun containsSearchString(string: String): Boolean {
        if (this.name.contains(string, ignoreCase = true)) return true
        for (state in this.evses) if (state.physicalReference?.contains(string, ignoreCase = true) == true) return true
        return false
    }
}
