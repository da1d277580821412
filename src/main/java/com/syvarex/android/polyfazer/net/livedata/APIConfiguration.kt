package com.syvarex.android.polyfazer.net.livedata

/**
 * One backend the app can talk to; the URL has no trailing slash, since image paths starting with
 * "/" are appended to it.
 */
class APIConfiguration(private val url: String) {
    fun getUrl(): String = url
}
