package com.syvarex.android.polyfazer.model

import com.syvarex.android.polyfazer.model.base.Entity

/**
 * A text with its ISO 639-1 language, e.g. "en".
 */
class DisplayText(val language: String, val text: String) : Entity()
