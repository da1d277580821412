/*
 * Turns a JSON value into a Date by trying two UTC text patterns in order, full date-time first
 * and then date only, and falling back to reading the value as epoch milliseconds; APIService and
 * LiveDataRequest register it with Gson for Date fields.
 */
package com.syvarex.android.polyfazer.net.core

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DateDeserializer: JsonDeserializer<Date> {
    companion object {
        private val DATE_FORMATS = arrayOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")
    }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date? {
        for (format in DATE_FORMATS) {
            try {
                val sdf = SimpleDateFormat(format, Locale.US)
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                // A value with only the day part makes the first pattern throw ParseException, so
                // the loop moves on and the second pattern parses it as midnight UTC.
                return sdf.parse(json.asString)
            } catch (e: ParseException) {
                continue
            }

        }

        // Reached only when no pattern matches; a non-numeric string throws NumberFormatException,
        // which is logged, and null is returned.
        var date: Date? = null
        try {
            date = Date(json.asLong)
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }

        return date
    }
}
