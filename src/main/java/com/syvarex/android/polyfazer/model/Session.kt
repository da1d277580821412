/*
 * Models one charging session as Gson fills it from JSON, where the @SerializedName fields take
 * snake_case keys. Besides the stored values, it derives three things: an elapsed duration, a
 * connector that falls back to the one under the location's EVSE, and a reservation flag.
 * PolyfazerState gives each stand state a polling interval, taken from the companion constants,
 * and a localized label. fromSessionState copies a lighter SessionState onto an existing session,
 * so its other fields keep their earlier values.
 */
package com.syvarex.android.polyfazer.model

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.model.base.Entity
import com.syvarex.android.polyfazer.model.location.Connector
import com.syvarex.android.polyfazer.model.location.Location
import com.syvarex.android.polyfazer.model.location.SessionState
import com.syvarex.android.polyfazer.model.vehicle.Vehicle
import java.util.Date

class Session : Entity() {
    var sessionID = 0
    var kwh = 0f
    var promoID : Int? = null
        private set
    var userID : Int? = null
    var promoCode : PromoCode? = null
        private set
    @SerializedName("start_datetime") var startDateTime : Date? = null
    @SerializedName("end_datetime") var endDateTime : Date? = null
    var sessionType : String? = null
    var kwhLimit = 0f
        private set
    var userKwhLimit = 0f
    /**
     * Used as the currency until JSON or fromSessionState supplies one.
     */
    var currency = "Kč"
    var batteryState : Double? = null
        private set
    var status = Status.COMPLETED
    var polyfazerState = PolyfazerState.READY_TO_CHARGE
    var polyfazerStateDescription : PolyfazerStateDescription? = null
    @SerializedName("total_cost") var totalCost = 0f
        private set
    var graphEntry : GraphEntry? = null
        private set
    var vehicle : Vehicle? = null
        private set
    var location : Location? = null

    enum class Status {
        ACTIVE, COMPLETED, PENDING, INVALID
    }

    enum class PolyfazerState {
        CHARGING, STARTING, STOPPING, STOPPED, ERROR,
        WAITING_FOR_CABLE_REMOVAL, RESERVED, CONTACTING_SERVER,
        READY_TO_CHARGE;

        /**
         * Only the transitional STARTING and STOPPING states get the short interval (1500). Every
         * other state gets the long one (10000).
         */
        val refreshInterval : Int
            get() {
                return when (this) {
                    STARTING, STOPPING -> STATE_REFRESH_INTERVAL_SHORT
                    else -> STATE_REFRESH_INTERVAL_LONG
                }
            }

        /**
         * The when has no else branch, so adding a state will not compile until it gets a label
         * here. STOPPED reuses the stopping text.
         */
        fun getStateTypeText(context: Context): String {
            return when (this) {
                READY_TO_CHARGE -> context.getString(R.string.stand_state_ready_to_charge)
                STARTING -> context.getString(R.string.stand_state_starting)
                CHARGING -> context.getString(R.string.stand_state_charging)
                CONTACTING_SERVER -> context.getString(R.string.stand_state_connecting_to_server)
                STOPPING, STOPPED -> context.getString(R.string.stand_state_stopping)
                WAITING_FOR_CABLE_REMOVAL -> context.getString(R.string.stand_state_waiting_for_cable_removal)
                ERROR -> context.getString(R.string.stand_state_error)
                RESERVED -> context.getString(R.string.stand_state_reserved)
            }
        }
    }

    /**
     * A null endDateTime means the current time, so an unfinished session keeps growing. Example:
     * a start 150500 ms before now gives 150500 / 1000 = 150, because Long division truncates. A
     * null start gives 0.
     */
    val durationSeconds : Int
        get() {
            val endDateTime = this.endDateTime ?: Date()
            return if (startDateTime == null) 0 else {
                ((endDateTime.time - startDateTime!!.time) / 1000).toInt()
            }
        }

    // Falls back to the connector of the location's EVSE when none is set directly
    var connector: Connector? = null
        get() = when {
            // A directly set connector wins. Without one and without an EVSE, the getter returns
            // that null field. Otherwise it reads through location.evse.
            field != null -> field
            location?.evse == null -> field
            else -> location!!.evse!!.connector
        }

    /**
     * An exact, case-sensitive match. A null sessionType gives false.
     */
    val isReservation : Boolean
        get() = this.sessionType == "RESERVATION"

    /**
     * Only these eight fields are overwritten. Limits, cost, promo, graph, vehicle, location and
     * the state description remain as they were.
     */
    fun fromSessionState(sessionState: SessionState) {
        sessionID = sessionState.id
        userID = sessionState.userID
        startDateTime = sessionState.startDateTime
        endDateTime = sessionState.endDatetime
        status = sessionState.status
        polyfazerState = sessionState.polyfazerState
        currency = sessionState.currency
        kwh = sessionState.kwh
    }

    companion object {

        const val STATE_REFRESH_INTERVAL_LONG = 10000
        const val STATE_REFRESH_INTERVAL_SHORT = 1500
    }

    /**
     * Leaves out sessionType, vehicle and the derived connector.
     */
    override fun toString(): String {
        return "Session(sessionID=$sessionID, kwh=$kwh, promoID=$promoID, userID=$userID, promoCode=$promoCode, startDateTime=$startDateTime, endDateTime=$endDateTime, kwhLimit=$kwhLimit, userKwhLimit=$userKwhLimit, currency='$currency', batteryState=$batteryState, status=$status, polyfazerState=$polyfazerState, polyfazerStateDescription=$polyfazerStateDescription, totalCost=$totalCost, graphEntry=$graphEntry, location=$location)"
    }


}
