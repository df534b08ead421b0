/*
 * Envelope of one booking; an absent responseMessage reads as an empty string, and an absent
 * booking reads as null.
 */
package com.network.model

import com.google.gson.annotations.SerializedName

data class UserBookingResponse(
    @SerializedName("responseCode") val responseCode: Int? = null,
    @SerializedName("responseMessage") val responseMessage: String = "",
    @SerializedName("responseData") val responseData: UserBookingResponseData? = null
)
