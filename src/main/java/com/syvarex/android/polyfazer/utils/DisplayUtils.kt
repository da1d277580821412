/*
 * Small view helpers: colour ints to hex text, visibility toggling and dp-to-pixel conversion.
 */
package com.syvarex.android.polyfazer.utils

import android.content.Context
import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.skydoves.colorpickerview.ColorEnvelope

object DisplayUtils {
    /**
     * "#rrggbb", the form vehicle colours are stored and sent in.
     */
    fun getColorAsHexString(context: Context, @ColorRes colorRes: Int): String =
        toHex(ContextCompat.getColor(context, colorRes))

    fun getColorAsHexString(envelope: ColorEnvelope): String = toHex(envelope.color)

    /**
     * The mask drops alpha so exactly six digits remain, e.g. opaque red 0xFFFF0000 gives
     * "#ff0000".
     */
    private fun toHex(color: Int) = String.format("#%06x", color and 0xffffff)

    fun toggleVisibility(view: View) {
        // Anything not VISIBLE, INVISIBLE included, becomes VISIBLE.
        view.visibility = if (view.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    /**
     * At density 2.0, 8 dp gives 16 px; the result is not rounded.
     */
    fun convertDpToPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density
}
