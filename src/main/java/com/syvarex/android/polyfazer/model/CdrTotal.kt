/*
 * Groups amount, currency and energy items for this month and the previous one, with an index
 * defaulting to zero.
 */
package com.syvarex.android.polyfazer.model

import com.syvarex.android.polyfazer.model.base.Entity

data class CdrTotal(
    val thisMonthTotals: List<CdrTotalItem>,
    val previousMonthTotals: List<CdrTotalItem>,
    val thisMonthIndex: Int = 0
) : Entity() {

    inner class CdrTotalItem {

        var amount: Float = 0f
        var currency: String? = null
        var energyAmount: Float = 0F
    }
}
