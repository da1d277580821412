/*
 * Holds time, current and power sample lists as one serializable value.
 */
package com.syvarex.android.polyfazer.model

import java.io.Serializable

data class GraphData(  val timeFromStartSeconds: List<Int>,
                  val current: List<Float>,
                  val power: List<Float>
) : Serializable
