/*
 * True only when external storage is mounted writable, not read-only.
 */
package com.syvarex.android.polyfazer.utils

import android.os.Environment

object StorageUtils {
    fun isExternalStorageWritable(): Boolean = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
}
