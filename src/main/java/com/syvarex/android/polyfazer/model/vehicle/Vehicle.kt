package com.syvarex.android.polyfazer.model.vehicle

import java.io.Serializable

/**
 * This class represents the saved user's vehicles.
 */
data class Vehicle(
    val id: Long?,
    var name: String,
    val vehicleTemplate: VehicleTemplate,
    var batteryCapacity: Double,
    var rangeKm: Double,
    var color: String,
): Serializable
