/*
 * Describes an external connector by power, voltage, amperage, standard and count, and builds a
 * one-line label for it. getTechnicalInfoText puts the outlet type text from getOutletTypeText in
 * front of whichever electrical values are non-zero.
 */
package com.syvarex.android.polyfazer.model.location

import android.content.Context

import com.syvarex.android.polyfazer.utils.DisplayTextSelector
import com.syvarex.android.polyfazer.utils.TextUtils

data class ExternalConnector(val powerOutput : Double,
                             val voltage: Double,
                             val amperage: Double,
                             val standard: ConnectorStandard,
                             val numberOfConnectors: Int) {

    fun getTechnicalInfoText(context : Context) : String {

        var voltageAndAmperage = ""
        // Values are rounded to whole numbers and a zero value is left out, so voltage 230.4 with
        // amperage 16.0 gives 230V/16A.
        if ((voltage!=0.0)&&(amperage!=0.0)) {
            // Voltage and amperage are not 0.0
            voltageAndAmperage = "${Math.round(voltage)}V/${Math.round(amperage)}A"
        } else if (voltage!=0.0) {
            // Voltage is not 0.0
            voltageAndAmperage = "${Math.round(voltage)}V"
        } else if (amperage!=0.0) {
            // Amperage is not 0.0
            voltageAndAmperage = "${Math.round(amperage)}A"
        }

        var watts = ""
        if (powerOutput!=0.0) {
            // Power output is not 0.0
            watts = "${Math.round(powerOutput)}kW"
        }

        var technicalInfoText = voltageAndAmperage
        // Technical info should be either Volts and Amps, power OR both
        if ((TextUtils.isNotNullOrEmpty(watts))&&(TextUtils.isNotNullOrEmpty(voltageAndAmperage))) {
            // For example, 22 kW with 230V/32A gives "22kW (230V/32A)"; when neither part is known
            // both strings are empty and the text stays empty.
            technicalInfoText = "$watts ($voltageAndAmperage)"
        } else if ((TextUtils.isNullOrEmpty(watts))&&(TextUtils.isNotNullOrEmpty(voltageAndAmperage))) {
            technicalInfoText = voltageAndAmperage
        } else {
            technicalInfoText = watts
        }
        // The dash separator is added only when there is technical info, so a connector with no
        // values shows just the outlet type.
        if (technicalInfoText.isNotEmpty()) {
            technicalInfoText = " - $technicalInfoText"
        }

        technicalInfoText = "${getOutletTypeText(context)}$technicalInfoText"
        return technicalInfoText

    }

    private fun getOutletTypeText(context: Context) : String? {
        // A localized text keyed by the standard's name takes precedence; the standard's own
        // outlet type text is used only when none is found.
        var outletTypeText = DisplayTextSelector.getLocalizedText(standard.name)
        if (outletTypeText==null) {
            outletTypeText = standard.standard.getOutletTypeText(context)
        }
        return outletTypeText
    }
}
