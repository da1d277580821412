/*
 * Holds the fields of an API error body as parsed by Gson, with substring checks on its error
 * code.
 */
package com.syvarex.android.polyfazer.net.core

import com.syvarex.android.polyfazer.utils.TextUtils

import java.util.Date

data class ErrorResponse(var error: String? = null, var message: String? = null, var statusCode: Int = 0, var timestamp: Date? = null) {
    fun containsError(error: String): Boolean {
        return TextUtils.notNullOrElse(this.error, "").contains(error)
    }

    /**
     * Returns true at the first given string found inside error, and false when no strings are
     * passed.
     */
    fun containsError(vararg errors: String): Boolean {
        for(e in errors) {
            if(TextUtils.notNullOrElse(this.error, "").contains(e)) {
                return true
            }
        }
        return false
    }
}
