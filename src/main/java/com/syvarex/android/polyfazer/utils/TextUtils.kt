/*
 * String helpers that treat null, empty and the literal word "null" in any case as missing text,
 * plus a TextView setter built on them. Also formats a second count as "1h 2m 5s" style text and
 * metres as m or km. Converts HTML to Spanned on both sides of API level N. Holds an email pattern
 * constant.
 */
package com.syvarex.android.polyfazer.utils

import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.SpannedString
import android.view.View
import android.widget.TextView
import java.text.DecimalFormat
import java.util.concurrent.TimeUnit

object TextUtils {

    fun isNullOrEmpty(text: String?): Boolean {
        // Does not trim, so "  " or " null" returns false here, while isNotNullOrEmpty also
        // returns false for them.
        return text.isNullOrEmpty() || (text.lowercase() == "null")
    }

    fun isNotNullOrEmpty(text: String?): Boolean {
        // Trims before both checks, so whitespace-only text and " Null " both count as empty.
        return text != null && text.trim().isNotEmpty() && (text.trim().lowercase() != "null")
    }

    /**
     * Uses the same trimmed test as isNotNullOrEmpty but returns the original untrimmed text when
     * it passes.
     */
    fun notNullOrElse(text: String?, ifNull: String): String {
        return if (text == null || text.trim().isEmpty() || (text.trim().lowercase() == "null")) {
            ifNull
        } else {
            text
        }
    }

    // Extension forms of the functions beside them; the JVM names keep them apart from those.
    @JvmName("isNotNullOrEmptyExtension")
    fun String?.isNotNullOrEmpty(): Boolean = isNotNullOrEmpty(this)

    @JvmName("notNullOrElseExtension")
    fun String?.notNullOrElse(ifNull: String): String = notNullOrElse(this, ifNull)

    @JvmName("getHtmlTextExtension")
    fun String?.getHtmlText(): Spanned = getHtmlText(this)

    /**
     * Does nothing for a null view. Visibility is only changed when hideFieldIfEmpty is true, and
     * missing text always clears the view.
     */
    fun setText(textView : TextView?, text: String?, hideFieldIfEmpty: Boolean) {
        if (textView != null) {
            if (isNotNullOrEmpty(text)) {
                if (hideFieldIfEmpty) {
                    textView.visibility = View.VISIBLE
                }
                textView.text = text
            } else {
                if (hideFieldIfEmpty) {
                    textView.visibility = View.GONE
                }
                textView.text = ""
            }
        }
    }

    /**
     * Example: 3725 gives 1 hour, 125 seconds left, then 2 minutes and 5 seconds, so "1h 2m 5s".
     * Zero units are skipped, so 3600 gives "1h", and 0 gives "0s". A negative input gives "".
     */
    fun getDurationBreakdown(secs: Long): String {
        val hours = TimeUnit.SECONDS.toHours(secs)
        var seconds = secs - TimeUnit.HOURS.toSeconds(hours) // remove the hours
        val minutes = TimeUnit.SECONDS.toMinutes(seconds)
        seconds -= TimeUnit.MINUTES.toSeconds(minutes) // remove the minutes
        seconds = TimeUnit.SECONDS.toSeconds(seconds)
        val sb = StringBuilder()
        if (hours > 0) sb.append(hours).append("h ")
        if (minutes > 0) sb.append(minutes).append("m ")
        if (seconds > 0) sb.append(seconds).append("s ")
        if (hours == 0L && minutes == 0L && seconds == 0L) sb.append("0s")
        // Each unit adds a trailing space, which trim removes.
        return sb.toString().trim()
    }

    fun formatDistance(meters: Float): String {
        // switches to kilometers from 1000 meters on
        var distance = meters
        // "#.#" keeps at most one decimal and drops ".0". So 1234 m gives "1.2 km", 5 m gives "5
        // m", and 999.96 m stays in metres and rounds to "1000 m".
        val df = DecimalFormat("#.#")
        val measurement = if (distance >= 1000) {
            distance /= 1000f
            "km"
        } else {
            "m"
        }
        return df.format(distance) + " " + measurement
    }

    /**
     * Null gives an empty SpannedString. API N and above use legacy mode, and older versions use
     * the one-argument call.
     */
    fun getHtmlText(rawHtml : String?): Spanned {
        return if (rawHtml == null) {
            SpannedString("")
        } else
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return Html.fromHtml(
                    rawHtml,
                    Html.FROM_HTML_MODE_LEGACY
                )
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(rawHtml)
            }
    }

    /**
     * Same as the other form, but <img> tags are resolved through imageGetter and no tag handler
     * is passed.
     */
    fun getHtmlText(rawHtml : String?, imageGetter : Html.ImageGetter): Spanned {
        return if (rawHtml == null) {
            SpannedString("")
        } else
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return Html.fromHtml(
                    rawHtml,
                    Html.FROM_HTML_MODE_LEGACY,
                    imageGetter,
                    null
                )
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(rawHtml, imageGetter, null)
            }
    }

    /**
     * Accepts letters, digits, _, - and + in dot-separated local-part groups. The domain must end
     * in a dot and at least two letters.
     */
    const val EMAIL_REGEX_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"

}
