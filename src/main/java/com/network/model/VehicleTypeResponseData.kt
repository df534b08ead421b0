/*
 * Pairs a vehicle type id, 0 when absent, with its display name; a null name shows as an empty
 * entry.
 */
package com.network.model

import com.google.gson.annotations.SerializedName

/**
 * toString gives the name the vehicle type spinner shows.
 */
data class VehicleTypeResponseData(
    @SerializedName("iVehicleTypeId") val iVehicleTypeId: Int = 0,
    @SerializedName("vVehicleTypeName") var vehicleTypeName: String? = null
) {
    override fun toString(): String = vehicleTypeName.orEmpty()
}
