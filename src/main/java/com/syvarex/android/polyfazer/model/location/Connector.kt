package com.syvarex.android.polyfazer.model.location

import android.content.Context
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.syvarex.android.polyfazer.model.base.Entity
import com.syvarex.android.polyfazer.model.location.Standard.StandardType
import com.syvarex.android.polyfazer.model.tariff.Tariff
import com.syvarex.android.polyfazer.utils.TextUtils.isNotNullOrEmpty
import com.syvarex.android.polyfazer.utils.TextUtils.isNullOrEmpty

/**
 * Represents connector detail for each charging point at a location. Each connector has own standard, type etc.
 */
@Keep
class Connector : Entity() {
  var connectorID: Int = 0

  var standard: StandardType? = null

  var standardDetails: Standard? = null

  var format: Format? = null

  var voltage: Double = 0.0

  var amperage: Double = 0.0

  /**
   * The JSON key differs from the property name.
   */
  @SerializedName("polyfazerTariff")
  var tariff: Tariff? = null

  var available = false

  var reservationSupported = false

  var positionLetter: String? = null

  var powerOutput: Double = 0.0

  @SerializedName("power_type")
  internal var powerType: PowerType? = null

  /**
   * Only availability is copied from the state.
   */
  fun fromConnectorState(connectorState: ConnectorState) {
    available = connectorState.isAvailable
  }

  /**
   * @return Get connector voltage and amperage in format (250V/8A)
   */
  fun getVoltageAndAmperageText(): String {
    return when {
      // Zero means absent. Math.round turns 229.6V and 16.2A into "(230V/16A)".
      voltage != 0.0 && amperage != 0.0 -> "(${Math.round(voltage)}V/${Math.round(amperage)}A)"
      voltage != 0.0 -> "(${Math.round(voltage)}V)"
      amperage != 0.0 -> "(${Math.round(amperage)}A)"
      else -> ""
    }
  }

  /**
   * @param context Context for getting string resources.
   * @return Get connector tech infos in format IEC TYPE 2 - 22kW (230V/16A)
   */
  fun getTechnicalInfoText(context: Context): String {
    var voltageAmperage = when {
      voltage != 0.0 && amperage != 0.0 -> "${Math.round(voltage)}V/${Math.round(amperage)}A"
      voltage != 0.0 -> "${Math.round(voltage)}V"
      amperage != 0.0 -> "${Math.round(amperage)}A"
      else -> ""
    }

    var powerOutputKw = if (powerOutput != 0.0) {
      "${Math.round(powerOutput)}kW"
    } else {
      ""
    }

    when {
      // Example: 22kW with 230V/16A gives "22kW (230V/16A)". The else branch also covers both
      // being empty, which yields "".
      isNotNullOrEmpty(powerOutputKw) && isNotNullOrEmpty(voltageAmperage) -> {
        // Power output is present, show both power output and voltage/amperage
        voltageAmperage = "$powerOutputKw ($voltageAmperage)"
      }
      isNullOrEmpty(powerOutputKw) && isNotNullOrEmpty(voltageAmperage) -> {
        // Power output not present, show only voltage and amps
        // (already set)
      }
      else -> {
        // Voltage and amperage not present, show only power output
        voltageAmperage = powerOutputKw
      }
    }

    // The separator is added only when there is text, so the outlet name never ends with a
    // dangling " - ".
    if (voltageAmperage.isNotEmpty()) {
      voltageAmperage = " - $voltageAmperage"
    }

    return if (standard != null) {
      "${getOutletTypeText(context)}$voltageAmperage"
    } else {
      voltageAmperage
    }
  }

  fun getOutletTypeText(context: Context): String {
    // The free-text description is used only for UNKNOWN standards. A null standard falls back to
    // the UNKNOWN label.
    return if (standard == StandardType.UNKNOWN && standardDetails != null && isNotNullOrEmpty(standardDetails?.description)) {
      standardDetails?.description?.trim() ?: StandardType.UNKNOWN.getOutletTypeText(context)
    } else {
      standard?.getOutletTypeText(context) ?: StandardType.UNKNOWN.getOutletTypeText(context)
    }
  }

  override fun toString(): String {
    return "Connector(connectorID=$connectorID, standard=$standard, standardDetails=$standardDetails, format=$format, voltage=$voltage, amperage=$amperage, tariff=$tariff, available=$available, powerOutput=$powerOutput, powerType=$powerType)"
  }


  enum class Format {
    CABLE,
    SOCKET
  }

  enum class PowerType {
    AC_1_PHASE,
    AC_3_PHASE,
    DC
  }


}
