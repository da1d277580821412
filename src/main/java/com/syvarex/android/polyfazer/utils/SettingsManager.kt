package com.syvarex.android.polyfazer.utils

import android.content.Context
import android.preference.PreferenceManager

/**
 * contains utility information about app settings accross the entire app
 */
object SettingsManager {

    // is the map camera position zoomed in on user location marker marker?
    fun isZoomOnLocationMarkerEnabled(context: Context): Boolean {
        // Defaults to true when the user never set the preference.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_zoom_on_marker", true)
    }

    // selected vehicle
    fun getSelectedVehicleID(context : Context) : Long? {
        // 0 is reserved to mean "no vehicle", so a stored ID of 0 reads back as null.
        val id = PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_SELECTED_VEHICLE, 0)
        return if (id != 0L) id else null
    }

    fun setSelectedVehicleID(context: Context, vehicleID: Long?) {
        // Null removes the key rather than storing 0, so the getter falls back to its default and
        // returns null.
        if (vehicleID == null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PREF_SELECTED_VEHICLE).apply()
        } else {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(PREF_SELECTED_VEHICLE, vehicleID).apply()
        }
    }

    /* PRIVATE VARIABLES */

    // selected vehicle preference key
    private const val PREF_SELECTED_VEHICLE = "pref_selected_vehicle_id"

}
