/*
 * Describes special hours on one date and tells whether they include the current moment. Times are
 * kk:mm:ss strings parsed onto a single fixed day, so only the time of day is compared.
 */
package com.syvarex.android.polyfazer.model

import android.text.format.DateUtils
import com.syvarex.android.polyfazer.utils.TextUtils
import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

data class OpeningHourException(val fromTime: String,
                           val toTime: String,
                           val closed: Boolean,
                           val nonstop: Boolean,
                           val exceptionDate: Date
) : Serializable {

    fun isOpen(): Boolean {
        // nonstop wins over closed when both are set.
        if (nonstop)
            return true

        if (closed)
            return false

        val now = Calendar.getInstance()

        val fromTime = getFromDate()
        if (fromTime != null) {
            val toTime = getToDate()
            if (toTime != null) {
                // On any day other than the exception's own date it never counts as open, whatever
                // the hours.
                if (!DateUtils.isToday(exceptionDate.time))
                    return false

                // The times parse onto one fixed day, so the current time is read the same way.
                val nowTime = convertTime(SimpleDateFormat("kk:mm:ss", Locale.ENGLISH).format(now.time))!!
                // Both bounds are exclusive: with a start of 08:00:00, exactly 08:00:00 is not yet
                // open.
                return fromTime.before(nowTime) && toTime.after(nowTime)
            }
        }

        return false
    }

    fun getFromDate(): Date? {
        return convertTime(fromTime)
    }

    fun getToDate(): Date? {
        return convertTime(toTime)
    }

    /**
     * Returns null for null or empty text. It also returns null for text that fails to parse,
     * after printing the stack trace.
     */
    private fun convertTime(timeString: String?): Date? {
        if (TextUtils.isNullOrEmpty(timeString))
            return null

        val inFormat = SimpleDateFormat("kk:mm:ss", Locale.ENGLISH)

        var result: Date? = null
        try {
            result = inFormat.parse(timeString)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return result
    }
}
