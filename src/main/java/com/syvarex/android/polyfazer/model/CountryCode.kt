/*
 * Holds a country code with its fallback name and turns a few known three-letter codes into text
 * from the app's string resources.
 */
package com.syvarex.android.polyfazer.model

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.model.base.Entity

data class CountryCode(val code: String,
                       @SerializedName(value = "name", alternate = ["country"])
                    val description: String) : Entity() {

    /**
     * Any other code, including a differently cased one, falls back to the stored description.
     */
    fun getLocalizedText(context: Context) =
            when (code) {
                "HUN" -> context.getString(R.string.text_country_hu)
                "ROU" -> context.getString(R.string.text_country_ro)
                "FRA" -> context.getString(R.string.text_country_fr)
                "DEU" -> context.getString(R.string.text_country_de)
                "CZE" -> context.getString(R.string.text_country_cz)
                "SVK" -> context.getString(R.string.text_country_sv)
                else -> description
            }
}
