/*
 * Holds one record of energy, cost, session, payment and location data, filled through Gson field
 * names, with derived values for an invoice file name and a reservation check. The nested enums
 * turn a record state into a display string and a color.
 */
package com.syvarex.android.polyfazer.model

import android.content.Context

import androidx.core.content.ContextCompat

import com.google.gson.annotations.SerializedName
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.model.base.Entity
import com.syvarex.android.polyfazer.model.location.Location

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date

class Cdr : Entity() {

    var cdrID: Int = 0
    /**
     * Reads the JSON key total_energy instead of the property name.
     */
    @SerializedName("total_energy")
    var totalEnergy: Float = 0f
    /**
     * Accepts either total_cost or totalCost from JSON and stays zero when both are absent.
     */
    @SerializedName(value = "total_cost", alternate = ["totalCost"])
    var totalCost: BigDecimal = BigDecimal.ZERO
    var currency: String? = null
    var sessionID: Int = 0
    /**
     * Must be set before invoiceFileName is read, or access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var createdOn: Date
    var state: CdrState? = null
    var sequenceID: Int = 0
    var promoCode: PromoCode? = null
    var freeParkingState: FreeParkingState? = null
    var durationSeconds: Long = 0
    var isExpanded: Boolean = false
    var paymentMethod: PaymentMethod? = null
    var location: Location? = null
    var sessionType: String? = null

    /**
     * Recomputed on every read, so the trailing millisecond timestamp differs between calls; the
     * date part uses the device's default locale and time zone.
     */
    val invoiceFileName: String get() {
        val dateFormat = "MM.dd.yy"
        val sdf = SimpleDateFormat(dateFormat)
        return "Polyfazer_invoice_${cdrID}_${sdf.format(createdOn)}_${System.currentTimeMillis()}.pdf"
    }

    val isReservation: Boolean get() {
        // Exact, case-sensitive match; a null sessionType gives false.
        return sessionType == "RESERVATION"
    }

    enum class FreeParkingState {
        UNAVAILABLE,
        AVAILABLE,
        REDEEMED
    }

    enum class CdrState {
        FRESH,
        SUBMITTED,
        SETTLED,
        REFUNDED,
        ERROR;

        /**
         * FRESH and SUBMITTED both show as pending; the when has no else branch, so adding a
         * constant requires a new branch here and in getStateColor.
         */
        fun getLocalizedName(context: Context): String {
            return when (this) {
                FRESH, SUBMITTED -> {
                    context.getString(R.string.text_order_state_pending)
                }
                SETTLED -> {
                    context.getString(R.string.text_order_state_settled)
                }
                REFUNDED -> {
                    context.getString(R.string.text_order_state_refunded)
                }
                ERROR -> {
                    context.getString(R.string.text_order_state_error)
                }
            }
        }

        /**
         * Returns a resolved color int rather than a resource ID; REFUNDED and ERROR share red.
         */
        fun getStateColor(context: Context): Int {
            return when (this) {
                FRESH, SUBMITTED -> ContextCompat.getColor(context, R.color.yellow)
                SETTLED -> ContextCompat.getColor(context, R.color.green)
                REFUNDED -> ContextCompat.getColor(context, R.color.red)
                ERROR -> ContextCompat.getColor(context, R.color.red)
            }
        }
    }

}
