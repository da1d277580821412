/*
 * Pairs a required language code with an optional display name.
 */
package com.syvarex.android.polyfazer.model.location

data class Language(val languageCode: String, val languageName: String?)
