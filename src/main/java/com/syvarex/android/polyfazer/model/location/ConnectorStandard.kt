/*
 * Pairs a connector standard type with an optional icon and display names.
 */
package com.syvarex.android.polyfazer.model.location

import com.syvarex.android.polyfazer.model.location.Standard.StandardType

data class ConnectorStandard(
    val icon: Image?,
    val standard: StandardType,
    val name: List<DisplayText>
)
