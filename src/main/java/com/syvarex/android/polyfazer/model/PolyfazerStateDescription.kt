/*
 * Holds lists of display texts for a state; title and description each pick one string from their
 * list on every read, so nothing is cached.
 */
package com.syvarex.android.polyfazer.model

import com.syvarex.android.polyfazer.model.base.Entity
import com.syvarex.android.polyfazer.utils.DisplayTextSelector

data class PolyfazerStateDescription (
        val titles:List<DisplayText>? = null,
        val descriptions:List<DisplayText>? = null
) : Entity(){
    val title: String
        get() = DisplayTextSelector.getLocalizedTextCompat(titles)

    val description : String
        get() = DisplayTextSelector.getLocalizedTextCompat(descriptions)

}
