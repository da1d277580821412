/*
 * Holds one EVSE's ID, status, connector states and sessions as an entity; physicalReference has
 * no default and must always be passed.
 */
package com.syvarex.android.polyfazer.model.location

import com.syvarex.android.polyfazer.model.base.Entity

data class EVSEState(
        val evseID: Int = 0,
        val status: EVSE.Status = EVSE.Status.UNKNOWN,
        val connectors: List<ConnectorState> = ArrayList(),
        val physicalReference: String?,
        var sessions: List<SessionState> = ArrayList()
) : Entity()
