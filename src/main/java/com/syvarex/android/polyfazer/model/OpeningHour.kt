/*
 * Describes one weekday's opening hours as a list of from–to segments plus closed and nonstop
 * flags.
 */
package com.syvarex.android.polyfazer.model

import java.io.Serializable

data class OpeningHour(var weekDay: Int = 0,
                  val segments: MutableList<OpeningHourSegment> = arrayListOf(),
                  var isClosed: Boolean = false,
                  var isNonstop: Boolean = false
                   ): Serializable {

    /**
     * Appends in call order, with no sorting or overlap check.
     */
    fun addSegment(from: String, to: String) {
        val segment = OpeningHourSegment(from, to)
        segments.add(segment)
    }
}
