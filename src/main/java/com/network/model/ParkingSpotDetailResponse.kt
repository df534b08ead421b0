/*
 * Envelope of the parking-spot detail call; responseData is null when the reply has no spot.
 */
package com.network.model

import com.google.gson.annotations.SerializedName

data class ParkingSpotDetailResponse(
    @SerializedName("responseCode") val responseCode: Int? = null,
    @SerializedName("responseMessage") val responseMessage: String? = null,
    @SerializedName("responseData") val responseData: ParkingSpotResponseData? = null
)
