package com.syvarex.android.polyfazer.utils

import android.content.Context
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.syvarex.android.polyfazer.CustomApplication
import com.syvarex.android.polyfazer.net.livedata.APIService

/**
 * Images come from the API server, so Glide sends the same auth token as the API requests. No URL
 * gives null, which shows the placeholder.
 */
object GlideUtils {
    fun getGlideUrl(url: String?, context: Context): GlideUrl? {
        if (url.isNullOrEmpty()) return null
        val headers = LazyHeaders.Builder()
        (context.applicationContext as CustomApplication).apiService.token?.let {
            headers.addHeader(APIService.HEADER_X_AUTH_TOKEN, it)
        }
        return GlideUrl(url, headers.build())
    }
}
