/*
 * Describes one weekday's opening period, read by Gson from snake_case JSON keys, with checks for
 * round-the-clock and closed periods.
 */
package com.syvarex.android.polyfazer.model.location

import com.google.gson.annotations.SerializedName
import com.syvarex.android.polyfazer.model.base.Entity
import com.syvarex.android.polyfazer.utils.TextUtils

class RegularHours : Entity() {

    @SerializedName("period_begin")
    var periodBegin: String? = null

    @SerializedName("period_end")
    var periodEnd: String? = null

    @SerializedName("weekday")
    var weekDay: Int = 0

    fun isNonStop(): Boolean {
        // Matching is exact on strings: 00:00 to 00:00 counts as non-stop, but 00:00:00 to 24:00
        // does not.
        return (periodBegin == "0:00" || periodBegin == "00:00") &&
                (periodEnd == "24:00" || periodEnd == "0:00" || periodEnd == "00:00")
    }

    fun isClosed() = TextUtils.isNullOrEmpty(periodBegin) || TextUtils.isNullOrEmpty(periodEnd)
}
