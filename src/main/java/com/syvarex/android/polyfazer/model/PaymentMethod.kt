/*
 * A payment method with optional id and masked number, and one of three states.
 */
package com.syvarex.android.polyfazer.model

import com.syvarex.android.polyfazer.model.base.Entity

data class PaymentMethod (
    val id: Int?,
    val state: Status,
    val maskedNumber: String?
): Entity() {

    enum class Status {
        ACTIVE,
        INACTIVE,
        INVALID
    }

}
