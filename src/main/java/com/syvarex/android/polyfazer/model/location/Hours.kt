package com.syvarex.android.polyfazer.model.location

import com.google.gson.annotations.SerializedName
import com.syvarex.android.polyfazer.model.base.Entity

class Hours : Entity() {
    @SerializedName("regular_hours")
    var regularHours: List<RegularHours>? = null
        get() = if (field == null) ArrayList() else field
    @SerializedName("exceptional_openings")
    private var exceptionalOpenings: List<ExceptionalPeriod>? = null
    @SerializedName("exceptional_closings")
    private var exceptionalClosings: List<ExceptionalPeriod>? = null
    var isTwentyfourseven = false

    fun getExceptionalOpenings(): List<ExceptionalPeriod> {
        return if (exceptionalOpenings == null) ArrayList() else exceptionalOpenings!!
    }

    fun getExceptionalClosings(): List<ExceptionalPeriod> {
        return if (exceptionalClosings == null) ArrayList() else exceptionalClosings!!
    }

    /**
     * Returns true if any exceptional closings or exceptional openings exist.
     *
     * @return true if any exceptional closings or exceptional openings exist; false if none do.
     */
    fun hasExceptions(): Boolean {
        // Absent lists count as empty, so missing JSON fields mean no exceptions.
        return getExceptionalClosings().isNotEmpty() || getExceptionalOpenings().isNotEmpty()
    }

}
