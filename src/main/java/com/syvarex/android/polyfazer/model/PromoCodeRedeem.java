/*
 * Holds what remains of a promo code after use, mapped from JSON keys by Gson annotations, and
 * formats the remaining uses or value for display, with the locale's infinity sign standing for no
 * limit.
 */
package com.syvarex.android.polyfazer.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.syvarex.android.polyfazer.model.base.Entity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Redeem of a particular {@link PromoCode} - information about latest usage
 */
public class PromoCodeRedeem extends Entity {

	@SerializedName("usageLeft")
	private int usesLeft; //inf = 0
	
	@SerializedName("energyLeft") //kWh
	private double energyLeft;

	@SerializedName("amountLeft")
	private double amountLeft;

	@SerializedName("userDescription")
	private String userDescription;

	public int getUsesLeft() {
		return usesLeft;
	}
	
	public double getEnergyLeft() {
		return energyLeft;
	}
	
	public String getUserDescription() {
		return userDescription;
	}
	
	public double getAmountLeft() {
		return amountLeft;
	}

	/**
	 * Any count above zero is shown as a number; zero or a negative count shows the default
	 * locale's infinity sign.
	 */
	public String getUsesLeftText(Context context) {
		if (getUsesLeft() > 0) {
			return String.valueOf(getUsesLeft());
		} else {
			return DecimalFormatSymbols.getInstance().getInfinity();
		}
	}

	/**
	 * The amount quota wins. With a positive amount quota, 3.456 left gives "3.46" plus the code's
	 * currency. Otherwise a positive energy quota shows the energy left with the given unit, or
	 * "kWh" when the unit is null. With neither quota the result is the infinity sign.
	 */
	public String getValueLeftText(PromoCode promoCode, Context context, String energyUnitName) {
		DecimalFormat format = new DecimalFormat("#.##");

		if(promoCode.getAmountQuota() > 0) {
			return format.format(getAmountLeft()) + " " + promoCode.getCurrency();
		} else {
			String leftValue = format.format(getEnergyLeft()) + " " + (energyUnitName != null ? energyUnitName : "kWh");
			if(promoCode.getEnergyQuota() > 0) {
				return leftValue;
			} else {
				return DecimalFormatSymbols.getInstance().getInfinity();
			}

		}
	}
}
