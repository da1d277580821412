/*
 * Wraps a single Session as an Entity.
 */
package com.syvarex.android.polyfazer.model

import com.syvarex.android.polyfazer.model.base.Entity

data class ChargingControlResponse(
    val session: Session
) : Entity() {
}
