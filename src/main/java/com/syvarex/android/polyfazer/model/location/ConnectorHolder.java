package com.syvarex.android.polyfazer.model.location;

/**
 * Package-private, so only types in the location package can use it.
 */
interface ConnectorHolder {

	boolean containsStandardType(Standard.StandardType standardType);

	boolean containsPowerOutputAtLeast(int power);
}
