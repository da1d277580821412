package com.syvarex.android.polyfazer.model.vehicle

import android.content.Context
import android.net.Uri
import com.syvarex.android.polyfazer.CustomApplication
import com.syvarex.android.polyfazer.utils.DisplayUtils
import java.io.Serializable

/**
 * This class represents the vehicle templates which standardize most of the vehicle's parameters.
 */
data class VehicleTemplate(
    val id: Long,
    val name: String,
    val brandName: String? = null,
    val modelName: String? = null,
    val defaultBatteryCapacity: Double,
    val defaultRangeKm: Double
): Serializable {
    /**
     * Thumbnail version for this template is expected to be located in the following URL
     * /vehicle/template/{id}/image/data/thumbnail
     * @param context the Android UI context.
     * @param colorRes vehicle color resource.
     * @return the string representation of the URL at which it is expected to find the thumbnail.
     */
    fun getThumbnailUrl(context: Context, colorRes: Int): String
            = Uri.parse("${(context.applicationContext as CustomApplication).apiUrl}/vehicle/template/$id/image/data/thumbnail").buildUpon()
                .appendQueryParameter("color", DisplayUtils.getColorAsHexString(context, colorRes)).build().toString()

    /**
     * Thumbnail version for this template is expected to be located in the following URL
     * /vehicle/template/{id}/image/data/thumbnail
     * @param context the Android UI context.
     * @param colorHex vehicle color as a string.
     * @return the string representation of the URL at which it is expected to find the thumbnail.
     */
    fun getThumbnailUrl(context: Context, colorHex: String): String
            = Uri.parse("${(context.applicationContext as CustomApplication).apiUrl}/vehicle/template/$id/image/data/thumbnail").buildUpon()
        .appendQueryParameter("color", colorHex).build().toString()

    /**
     * Image version for this template is expected to be located in the following URL
     * /vehicle/template/{id}/image/data
     * @param context the Android UI context.
     * @param colorHex the vehicle color.
     * @return the string representation of the URL at which it is expected to find the image.
     */
    fun getImageUrl(context: Context, colorHex: String): String
            = Uri.parse("${(context.applicationContext as CustomApplication).apiUrl}/vehicle/template/$id/image/data").buildUpon()
        .appendQueryParameter("color", colorHex).build().toString()
}
