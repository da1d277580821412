/*
 * Mutable record of an outlet's text description, voltage, amperage, power output, connector type
 * and image URL. Its context-aware getDescription prefers the stored text and otherwise builds a
 * label from the other fields.
 */
package com.syvarex.android.polyfazer.model.location;

import android.content.Context;

import com.syvarex.android.polyfazer.model.base.Entity;
import com.syvarex.android.polyfazer.utils.TextUtils;

import java.text.DecimalFormat;

/**
 * Description of an EVSE in an external (=other than Polyfazer) charging network
 * For example a shuko socket on the side of a building.
 */
public class ExternalEvse extends Entity {
	private String description;
	private double voltage;
	private double amperage;
	private double powerOutput;
	private Standard.StandardType connector;
	private String connectorImageUrl;

	/**
	 * Shared by all instances; "#.##" prints at most two decimals and no trailing zeros, so 16.0
	 * becomes "16".
	 */
	private static final DecimalFormat decimalFormat = new DecimalFormat("#.##");

	public String getDescription(Context context) {
		// A non-empty stored description is returned as it is, without looking at the ratings.
		if (TextUtils.INSTANCE.isNotNullOrEmpty(description)) {
			return description;
		}
		String descriptionText = "";

		String connectorText = "";
		if (connector != null) {
			connectorText = connector.getOutletTypeText(context);
		}
		String powerSpecification = null;

		// Zero or negative ratings are left out. With 230 V, 16 A and 3.7 kW the spec reads
		// "230V/16A 3.7kW". Amperage or power alone starts the spec without a separator.
		if (voltage > 0) {
			powerSpecification = decimalFormat.format(voltage) + "V";
		}
		if (amperage > 0) {
			if (powerSpecification == null) {
				powerSpecification = decimalFormat.format(amperage) + "A";
			} else {
				powerSpecification += "/" + decimalFormat.format(amperage) + "A";
			}
		}
		if (powerOutput > 0) {
			if (powerSpecification != null) {
				powerSpecification += " " + decimalFormat.format(powerOutput) + "kW";
			} else {
				powerSpecification = decimalFormat.format(powerOutput) + "kW";
			}
		}

		// With connector text T the result is "T - 230V/16A 3.7kW". A null connector leaves " - "
		// followed by the spec, and with nothing known the result is an empty string.
		descriptionText += connectorText;
		if (powerSpecification != null) {
			descriptionText += " - " + powerSpecification;
		}

		return descriptionText;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public double getVoltage() {
		return voltage;
	}

	public void setVoltage(double voltage) {
		this.voltage = voltage;
	}

	public double getAmperage() {
		return amperage;
	}

	public void setAmperage(double amperage) {
		this.amperage = amperage;
	}

	public double getPowerOutput() {
		return powerOutput;
	}

	public void setPowerOutput(double powerOutput) {
		this.powerOutput = powerOutput;
	}

	public Standard.StandardType getConnector() {
		return connector;
	}

	public void setConnector(Standard.StandardType connector) {
		this.connector = connector;
	}

	public String getConnectorImageUrl() {
		return connectorImageUrl;
	}

	public void setConnectorImageUrl(String connectorImageUrl) {
		this.connectorImageUrl = connectorImageUrl;
	}

	/**
	 * Prints only the description among this class's fields, followed by the superclass text.
	 */
	@Override
	public String toString() {
		return "ExternalEvse{" +
				"description='" + description + '\'' +
				"} " + super.toString();
	}

}
