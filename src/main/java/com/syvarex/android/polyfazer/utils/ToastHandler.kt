/*
 * Keeps the last toast shown and cancels it before showing the next, so rapid calls replace each
 * other instead of queuing. Every overload ends in the String form of makeText.
 */
package com.syvarex.android.polyfazer.utils

import android.content.Context
import android.widget.Toast

/**
 * avoids stacking Toast calls
 */
object ToastHandler {
    /**
     * Null until the first toast is shown; it is public and can be changed from outside.
     */
    var currentToast: Toast? = null

    fun makeText(context: Context, text: String, duration: Int): Toast {
        currentToast?.cancel()
        val toast: Toast = Toast.makeText(context, text, duration)
        toast.show()
        currentToast = toast
        return toast
    }

    fun makeText(context: Context, textResID: Int, duration: Int): Toast {
        val text = context.getString(textResID)
        return makeText(context, text, duration)
    }

    fun makeShort(context: Context, textResID: Int): Toast {
        val text = context.getString(textResID)
        return makeText(context, text, Toast.LENGTH_SHORT)
    }
}
