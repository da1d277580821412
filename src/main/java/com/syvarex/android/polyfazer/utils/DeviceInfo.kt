/*
 * Captures device model, manufacturer and API level at construction.
 */
package com.syvarex.android.polyfazer.utils

import android.os.Build

class DeviceInfo {
    val deviceModel: String = Build.MODEL
    val deviceVendor: String = Build.MANUFACTURER
    val deviceAPI: Int = Build.VERSION.SDK_INT
}
