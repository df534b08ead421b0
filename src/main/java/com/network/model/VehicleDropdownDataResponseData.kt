/*
 * Holds the vehicle types and states lists from one Gson response. The states entries are typed as
 * Any, so callers must cast whatever Gson produces for them.
 */
package com.network.model

import com.google.gson.annotations.SerializedName

data class VehicleDropdownDataResponseData(
    @SerializedName("vehicleTypes")
    val vehicleTypes: List<VehicleTypeResponseData>? = null,
    @SerializedName("states")
    val states: List<Any>? = null
)
