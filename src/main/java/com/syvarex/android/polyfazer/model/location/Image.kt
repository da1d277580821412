/*
 * Holds an image and thumbnail URL and resolves relative paths against the application's API base
 * URL.
 */
package com.syvarex.android.polyfazer.model.location

import android.content.Context

import com.syvarex.android.polyfazer.CustomApplication

data class Image(val imageUrl: String?, val thumbnailUrl: String?) {

    /**
     * A path such as /img/1.png gets apiUrl prepended, while absolute URLs and null are returned
     * unchanged.
     */
    fun getUrl(context: Context): String? = if (imageUrl != null && imageUrl.startsWith("/")) {
        "${(context.applicationContext as CustomApplication).apiUrl}$imageUrl"
    } else imageUrl

    fun getThumbnail(context: Context): String? = if (thumbnailUrl != null && thumbnailUrl.startsWith("/")) {
        "${(context.applicationContext as CustomApplication).apiUrl}$thumbnailUrl"
    } else thumbnailUrl
}
