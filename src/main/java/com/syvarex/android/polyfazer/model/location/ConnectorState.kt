/*
 * Holds one connector's ID, availability, power output and standard as an entity; the standard
 * defaults to UNKNOWN.
 */
package com.syvarex.android.polyfazer.model.location

import com.syvarex.android.polyfazer.model.base.Entity

data class ConnectorState (
    val connectorID: Int = 0,
    val isAvailable: Boolean = false,
    val powerOutput: Double = 0.0,
    var standard: Standard.StandardType? = Standard.StandardType.UNKNOWN

) : Entity()
