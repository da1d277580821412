package com.syvarex.android.polyfazer.utils

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName

/**
 * Reads the JSON a station's NFC tag carries, e.g. {"physical_reference": "CZ-001", "locationID": 1}.
 */
class EvseIdentifierParser {
    class EvseIdentifier(
        @SerializedName("physical_reference") val physicalReference: String,
        val locationID: Int?
    )

    /**
     * Null when the text is not such JSON or names no physical reference.
     */
    fun parseNFCCodeJson(text: String): EvseIdentifier? {
        val identifier = try {
            Gson().fromJson(text, EvseIdentifier::class.java)
        } catch (e: JsonParseException) {
            null
        }
        @Suppress("SENSELESS_COMPARISON")
        return if (identifier?.physicalReference == null || identifier.physicalReference.isBlank()) null else identifier
    }
}
