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

/**
 * Fields start with defaults and are filled by Gson from the JSON.
 */
class Cdr : Entity() {

    private var cdrID: Int = 0
    @SerializedName("total_energy")
    private var totalEnergy: Float = 0f
    /**
     * Reads "total_cost", and also accepts "totalCost" when parsing.
     */
    @SerializedName(value = "total_cost", alternate = ["totalCost"])
    private var totalCost: BigDecimal = BigDecimal.ZERO
    private var currency: String? = null
    private var sessionID: Int = 0
    /**
     * Must be set before getInvoiceFileName is called, or access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var createdOn: Date
    private var state: CdrState? = null
    private var sequenceID: Int = 0
    private var promoCode: PromoCode? = null
    private var freeParkingState: FreeParkingState? = null
    private var durationSeconds: Int = 0
    private var isExpanded: Boolean = false
    private var paymentMethod: PaymentMethod? = null
    private var location: Location? = null
    private var sessionType: String? = null

    fun getCdrID(): Int {
        return cdrID
    }

    fun setCdrID(cdrID: Int) {
        this.cdrID = cdrID
    }

    fun getSessionID(): Int {
        return sessionID
    }

    fun setSessionID(sessionID: Int) {
        this.sessionID = sessionID
    }

    fun getCurrency(): String? {
        return currency
    }

    fun setCurrency(currency: String?) {
        this.currency = currency
    }

    fun getTotalEnergy(): Float {
        return totalEnergy
    }

    fun setTotalEnergy(totalEnergy: Float) {
        this.totalEnergy = totalEnergy
    }

    fun getTotalCost(): BigDecimal {
        return totalCost
    }

    fun setTotalCost(totalCost: BigDecimal) {
        this.totalCost = totalCost
    }

    fun getState(): CdrState? {
        return state
    }

    fun setState(state: CdrState?) {
        this.state = state
    }

    fun getSequenceID(): Int {
        return sequenceID
    }

    fun setSequenceID(sequenceID: Int) {
        this.sequenceID = sequenceID
    }

    fun getPromoCode(): PromoCode? {
        return promoCode
    }

    fun setPromoCode(promoCode: PromoCode?) {
        this.promoCode = promoCode
    }

    fun getFreeParkingState(): FreeParkingState? {
        return freeParkingState
    }

    fun setFreeParkingState(freeParkingState: FreeParkingState?) {
        this.freeParkingState = freeParkingState
    }

    fun getDurationSeconds(): Int {
        return durationSeconds
    }

    fun setDurationSeconds(durationSeconds: Int) {
        this.durationSeconds = durationSeconds
    }

    fun isExpanded(): Boolean {
        return isExpanded
    }

    fun setExpanded(expanded: Boolean) {
        isExpanded = expanded
    }

    fun getPaymentMethod(): PaymentMethod? {
        return paymentMethod
    }

    fun setPaymentMethod(paymentMethod: PaymentMethod?) {
        this.paymentMethod = paymentMethod
    }

    fun getLocation(): Location? {
        return location
    }

    fun setLocation(location: Location?) {
        this.location = location
    }

    fun getSessionType(): String? {
        return sessionType
    }

    fun setSessionType(sessionType: String?) {
        this.sessionType = sessionType
    }

    fun getInvoiceFileName(): String {
        val dateFormat = "MM.dd.yy"
        val sdf = SimpleDateFormat(dateFormat)
        // The date uses "MM.dd.yy" in the default time zone, and the trailing millisecond
        // timestamp makes each call return a different name even for the same cdrID.
        return "Polyfazer_invoice_${cdrID}_${sdf.format(createdOn)}_${System.currentTimeMillis()}.pdf"
    }

    fun isReservation(): Boolean {
        // Case-sensitive match; a null or differently cased sessionType gives false.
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

        fun getLocalizedName(context: Context): String {
            return when (this) {
                // FRESH and SUBMITTED are both shown as pending, matching the shared yellow in
                // getStateColor. The when has no else, so a new state must be added here.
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

        fun getStateColor(context: Context): Int {
            return when (this) {
                FRESH, SUBMITTED -> ContextCompat.getColor(context, R.color.yellow)
                SETTLED -> ContextCompat.getColor(context, R.color.green)
                // REFUNDED and ERROR share red, so only the localized name tells them apart.
                REFUNDED -> ContextCompat.getColor(context, R.color.red)
                ERROR -> ContextCompat.getColor(context, R.color.red)
            }
        }
    }

}
