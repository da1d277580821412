/*
 * Holds image and thumbnail paths and turns root-relative ones into full addresses.
 */
package com.syvarex.android.polyfazer.model

import android.content.Context
import com.syvarex.android.polyfazer.CustomApplication
import com.syvarex.android.polyfazer.model.base.Entity

class Image: Entity() {

    private var url: String? = null
    private var thumbnail: String? = null

    /**
     * A path starting with "/" gets the application's apiUrl put in front. Other values, including
     * null, are returned unchanged.
     */
    fun getUrl(context: Context): String? {
        url?.let {
            if (it.startsWith("/"))
                return "${(context.applicationContext as CustomApplication).apiUrl}$url"
        }

        return url
    }

    /**
     * Follows the same rule as getUrl.
     */
    fun getThumbnail(context: Context): String? {
        thumbnail?.let {
            if (it.startsWith("/"))
                return "${(context.applicationContext as CustomApplication).apiUrl}$thumbnail"
        }

        return thumbnail
    }
}
