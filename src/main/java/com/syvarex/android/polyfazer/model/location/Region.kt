/*
 * Region entity whose only field is an optional energy unit name.
 */
package com.syvarex.android.polyfazer.model.location

import com.syvarex.android.polyfazer.model.base.Entity

data class Region(
    val energyUnitName: String? = null

) : Entity()
