/*
 * Pairs a text, which may be null, with the Language it is written in.
 */
package com.syvarex.android.polyfazer.model.location

data class DisplayText(val language: Language,
                       val text: String?)
