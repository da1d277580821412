/*
 * Empty serializable base that entities extend, kept from shrinking.
 */
package com.syvarex.android.polyfazer.model.base

import androidx.annotation.Keep
import java.io.Serializable

@Keep
open class Entity : Serializable
