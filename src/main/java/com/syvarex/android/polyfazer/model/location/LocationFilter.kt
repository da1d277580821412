/*
 * Stores the user's location filter settings as JSON under one key in the default shared
 * preferences, and decides which LocationState entries stay visible. load falls back to a fresh
 * default filter when nothing is stored or the JSON is malformed, and save and clear write or
 * remove the same key. filterStates checks the search text first and then each criterion in turn,
 * rejecting an entry at the first one that fails. A null criterion means no restriction.
 */
package com.syvarex.android.polyfazer.model.location

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.syvarex.android.polyfazer.model.Coordinates

import java.io.Serializable
import java.util.Locale

class LocationFilter : Serializable {

    companion object {
        private val TAG = LocationFilter::class.java.simpleName
        private const val PREF_FILTERS = "pref_filters_entity"

        fun load(context: Context): LocationFilter {
            val locationFilterString = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(PREF_FILTERS, null)

            return if (locationFilterString == null) LocationFilter() else {
                // Only JSON syntax errors are caught, and the bad value stays stored, so every
                // load resets again until a save overwrites it.
                try {
                    Gson().fromJson(locationFilterString, LocationFilter::class.java)
                } catch (e: JsonSyntaxException) {
                    Log.e(TAG, "Error loading filters. Resetting...")
                    LocationFilter()
                }
            }
        }

        fun save(context: Context, filter: LocationFilter) {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString(PREF_FILTERS, Gson().toJson(filter))
                    .apply()
        }

        fun clear(context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .remove(PREF_FILTERS)
                    .apply()
        }
    }

    var maximumDistance: Int? = null
        set(value) {
            field = value
            // Zero is turned into null, so a distance of 0 switches the distance check off rather
            // than hiding everything.
            if (value != null && value == 0) {
                field = null
            }
        }
    var minimumPowerOutput: Int? = null
    var isShowOnlyOpen: Boolean = false
    var isShowExternal: Boolean = true
    var countries: List<String>? = null
    var connectors: List<Standard.StandardType>? = null

    init {
        reset()
    }

    fun reset() {
        maximumDistance = null
        isShowOnlyOpen = false
        isShowExternal = true
        connectors = null
        countries = null
        minimumPowerOutput = null
    }

    fun save(context: Context) {
        Log.d(TAG, "Saving filters: $this")
        save(context, this)
    }

    /**
     * Returns a new list in the input order and leaves the input list untouched.
     */
    fun filterStates(locations: List<LocationState>, currentPosition: android.location.Location?, searchString: String? = null) = locations.filter { shouldBeVisible(it, currentPosition, searchString) }

    private fun shouldBeVisible(coordinates: Coordinates?,
                                status: Location.Status?,
                                country: String?,
                                connectorHolder: ConnectorHolder,
                                currentPosition: android.location.Location?): Boolean {

        // Copied into a local because a var property cannot be smart-cast to a non-null Int.
        val maximumDistance = maximumDistance
        // The check is skipped when either position is unknown. For example, with maximumDistance
        // 5000 a location 5200 metres away returns false.
        if (maximumDistance != null &&
                currentPosition != null &&
                coordinates != null &&
                maximumDistance > 0 &&
                coordinates.location.distanceTo(currentPosition) > maximumDistance) {
            return false
        }

        // BUSY counts as open, and a null status counts as not open, so locations with an unknown
        // status are hidden when this flag is set.
        if (isShowOnlyOpen && status != Location.Status.OPEN && status != Location.Status.BUSY) {
            return false
        }

        // A location with no country always passes this check, and an empty countries list hides
        // every location that has a country.
        if (countries != null && country != null && !countries!!.contains(country)) {
            return false
        }

        val minimumPowerOutput = minimumPowerOutput
        if (minimumPowerOutput != null &&
                minimumPowerOutput > 0 &&
                !connectorHolder.containsPowerOutputAtLeast(minimumPowerOutput)) {
            return false
        }

        // Hide locations that offer none of the selected connector types
        val connectors = connectors
        // An empty list hides every location, while null shows all of them.
        if (connectors != null &&
                connectors.none { connectorHolder.containsStandardType(it) }) {
            return false
        }

        return true
    }

    private fun shouldBeVisible(location: LocationState,
                                currentPosition: android.location.Location?,
                                searchString: String?): Boolean {
        // Blank search text is ignored. Other text is lowercased with the default locale and
        // trimmed before it is matched.
        if (searchString != null &&
                searchString.trim { it <= ' ' }.isNotEmpty() &&
                !location.containsSearchString(searchString.lowercase(Locale.getDefault()).trim())) {
            return false
        }
        // The LocationState itself serves as the ConnectorHolder.
        return shouldBeVisible(location.coordinates, location.status, location.country, location, currentPosition)
    }

    /**
     * Null means no connector restriction, so every type reports as selected.
     */
    fun isConnectorSelected(standardType: Standard.StandardType) = connectors?.contains(standardType) ?: true

    /**
     * As with connectors, null counts every country as selected.
     */
    fun isCountrySelected(countryCode: String) = countries?.contains(countryCode) ?: true

    override fun toString(): String {
        return "LocationFilter(maximumDistance=$maximumDistance, minimumPowerOutput=$minimumPowerOutput, isShowOnlyOpen=$isShowOnlyOpen, isShowExternal=$isShowExternal, countries=$countries, connectors=$connectors)"
    }
}
