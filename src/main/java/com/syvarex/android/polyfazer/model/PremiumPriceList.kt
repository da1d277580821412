/*
 * Pricing data: a Double price with currency, phone number and keyword, optional area code and
 * fee, and a separate BigDecimal coupon price.
 */
package com.syvarex.android.polyfazer.model

import com.syvarex.android.polyfazer.model.base.Entity

import java.math.BigDecimal

data class PremiumPriceList (

    val price: Double,
    val currency: String,
    val phoneNumber: String,
    val keyword: String,
    val areaCode: String?,
    val operatorFee: BigDecimal?,
    val couponPrice: BigDecimal,
    val couponCurrency: String

): Entity() {}
