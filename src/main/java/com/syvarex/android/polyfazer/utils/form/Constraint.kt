/*
 * A single form check that reports whether it passes, using the Context to resolve messages.
 */
package com.syvarex.android.polyfazer.utils.form

import android.content.Context

interface Constraint {
    fun validate(context: Context): Boolean
}
