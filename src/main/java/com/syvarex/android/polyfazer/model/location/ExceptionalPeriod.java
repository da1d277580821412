/*
 * Holds a period's begin and end as raw strings, exposed only through getters.
 */
package com.syvarex.android.polyfazer.model.location;

import com.syvarex.android.polyfazer.model.base.Entity;

public class ExceptionalPeriod extends Entity {

	private String period_begin;
	private String period_end;

	public String getPeriod_begin() {
		return period_begin;
	}
	
	public String getPeriod_end() {
		return period_end;
	}

}
