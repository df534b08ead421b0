/*
 * Envelope of the help form's dropdown data; responseData is null when the reply leaves it out.
 */
package com.network.model

import com.google.gson.annotations.SerializedName

data class HelpDropdownDataResponse(
    @SerializedName("responseCode") val responseCode: Int? = null,
    @SerializedName("responseMessage") val responseMessage: String? = null,
    @SerializedName("responseData") val responseData: HelpDropdownDataResponseData? = null
)

/**
 * Holds both dropdown lists; either one is null when its key is absent.
 */
data class HelpDropdownDataResponseData(
    @SerializedName("helpSubject") val helpSubject: List<HelpSubjectResponseData>? = null,
    @SerializedName("parkingLot") val parkingLot: List<ParkingLotResponseData>? = null
)
