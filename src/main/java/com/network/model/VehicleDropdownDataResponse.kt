/*
 * Wraps the vehicle dropdown data in a code, message and payload response; each field stays null
 * when its JSON key is absent.
 */
package com.network.model

import com.google.gson.annotations.SerializedName

data class VehicleDropdownDataResponse(
    @SerializedName("responseCode") val responseCode: Int? = null,
    @SerializedName("responseMessage") val responseMessage: String? = null,
    @SerializedName("responseData") val responseData: VehicleDropdownDataResponseData? = null
)
