/*
 * Result of a free-parking redemption: a success flag and an optional ticket string.
 */
package com.syvarex.android.polyfazer.model

import com.syvarex.android.polyfazer.model.base.Entity

data class RedeemFreeParkingResponse (
    val success: Boolean,
    val ticket:String?
): Entity() {

}
