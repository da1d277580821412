/*
 * Holds one priced part of a tariff, whose values can be changed only from inside the class
 * because the setters are private; Gson fills stepSize from the JSON key "step_size". Both
 * description methods turn price, stepSize and type into display text. They differ only for FLAT,
 * where the short form hands one joined amount-and-currency string to its resource and the long
 * form passes the two separately to another resource.
 */
package com.syvarex.android.polyfazer.model.tariff

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.model.base.Entity
import java.text.DecimalFormat

class PriceComponent : Entity() {
    var price: Double = 0.0
        private set

    @SerializedName("step_size")
    var stepSize: Int = 0
        private set

    var type: Type? = null
        private set

    /**
     * Any price at or below zero counts as free, so -0.5 and 0.0 are both free.
     */
    val isFree: Boolean get() = price <= 0

    fun getTextDescription(context: Context, currency: String, energyUnitName: String): String {
        // "#.##" keeps at most two fraction digits and drops trailing zeros (2.0 gives "2", 1.256
        // gives "1.26"). The separator follows the default locale.
        val priceFormat = DecimalFormat("#.##")
        // For example, ENERGY with price 0.25, currency "EUR", stepSize 1 and unit "kWh" traces to
        // "0.25 EUR/1 kWh".
        return when (type) {
            Type.ENERGY -> priceFormat.format(price) + " " + currency + "/" + stepSize + " " + energyUnitName
            Type.FLAT -> context.getString(R.string.text_tariff_flat_price, priceFormat.format(price) + " " + currency)
            Type.MINIMUM_FEE -> context.getString(R.string.text_tariff_minimum_fee) + " " + priceFormat.format(price) + " " + currency
            Type.PARKING_TIME -> priceFormat.format(price) + " " + currency + "/" + stepSize + " min " + context.getString(R.string.text_tariff_parking_time)
            Type.RESERVATION_TIME -> priceFormat.format(price) + " " + currency + "/" + stepSize + " " + context.getString(R.string.text_reservation_minute_unit_suffix)
            Type.TIME -> priceFormat.format(price) + " " + currency + "/" + stepSize + " min"
            // These two types show fixed resource text only, ignoring price and stepSize.
            Type.TIME_KWH_BRACKETS -> context.getString(R.string.text_tariff_kwh_brackets)
            Type.FORMULA -> context.getString(R.string.text_tariff_formula)
            // A component whose type was never set gives empty text instead of throwing.
            null -> ""
        }
    }

    fun getLongTextDescription(context: Context, currency: String, energyUnitName: String) : String {
        // Same "#.##" pattern as the short form, so the amounts match between the two
        // descriptions.
        val priceFormat = DecimalFormat("#.##")
        return when (type) {
            Type.ENERGY -> priceFormat.format(price) + " " + currency + "/" + stepSize + " " + energyUnitName
            // Unlike the short form, amount and currency go in as separate format arguments.
            Type.FLAT -> context.getString(R.string.text_flat_fee, priceFormat.format(price), currency)
            Type.MINIMUM_FEE -> context.getString(R.string.text_tariff_minimum_fee) + " " + priceFormat.format(price) + " " + currency
            Type.PARKING_TIME -> priceFormat.format(price) + " " + currency + "/" + stepSize + " min " + context.getString(R.string.text_tariff_parking_time)
            Type.RESERVATION_TIME -> priceFormat.format(price) + " " + currency + "/" + stepSize + " " + context.getString(R.string.text_reservation_minute_unit_suffix)
            Type.TIME -> priceFormat.format(price) + " " + currency + "/" + stepSize + " min"
            Type.TIME_KWH_BRACKETS -> context.getString(R.string.text_tariff_kwh_brackets)
            Type.FORMULA -> context.getString(R.string.text_tariff_formula)
            null -> ""
        }
    }

    enum class Type {
        ENERGY, FLAT, MINIMUM_FEE, PARKING_TIME, TIME, RESERVATION_TIME, TIME_KWH_BRACKETS, FORMULA
    }
}
