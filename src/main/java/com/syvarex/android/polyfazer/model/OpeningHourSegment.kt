/*
 * Holds one opening-hours span as unparsed from and to time strings.
 */
package com.syvarex.android.polyfazer.model

import com.syvarex.android.polyfazer.model.base.Entity

data class OpeningHourSegment (

    val fromTime: String,
    val toTime: String

): Entity() {}
