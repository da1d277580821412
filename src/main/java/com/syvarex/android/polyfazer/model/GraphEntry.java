/*
 * Mutable, Serializable data point that pairs a whole-second offset from a start with a value and
 * a power value, each read and set through plain accessors.
 */
package com.syvarex.android.polyfazer.model;

import java.io.Serializable;

public class GraphEntry implements Serializable {

	private int timeFromStartSeconds;
	private float value;
	private float powerValue;

	public float getValue() {
		return value;
	}
	
	public float getPowerValue() {
		return powerValue;
	}
	
	public void setPowerValue(float powerValue) {
		this.powerValue = powerValue;
	}
	
	public void setValue(float value) {
		this.value = value;
	}

	public int getTimeFromStartSeconds() {
		return timeFromStartSeconds;
	}
	
	public void setTimeFromStartSeconds(int timeFromStartSeconds) {
		this.timeFromStartSeconds = timeFromStartSeconds;
	}
}
