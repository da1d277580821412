/*
 * Both public methods share one selection and differ only in how each text's language is read and
 * in what an empty result gives.
 */
package com.syvarex.android.polyfazer.utils

import com.syvarex.android.polyfazer.model.DisplayText
import java.util.Locale

/**
 * Picks the text in the device's language, else the English one, else the first.
 */
object DisplayTextSelector {
    /**
     * A null or empty list gives null; the language is read through languageCode.
     */
    fun getLocalizedText(texts: List<com.syvarex.android.polyfazer.model.location.DisplayText>?): String? =
        select(texts) { it.language.languageCode }?.text

    /**
     * A null or empty list gives an empty string, never null.
     */
    fun getLocalizedTextCompat(texts: List<DisplayText>?): String =
        select(texts) { it.language }?.text ?: ""

    private fun <T> select(texts: List<T>?, language: (T) -> String?): T? {
        if (texts.isNullOrEmpty()) return null
        return texts.firstOrNull { language(it) == Locale.getDefault().language }
            ?: texts.firstOrNull { language(it) == "en" }
            ?: texts[0]
    }
}
