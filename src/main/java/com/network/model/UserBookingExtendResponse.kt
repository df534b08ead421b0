/*
 * Envelope of the booking-extend call; responseData holds the extension, or null when the reply
 * omits it.
 */
package com.network.model

import com.google.gson.annotations.SerializedName

data class UserBookingExtendResponse(
    @SerializedName("responseCode") val responseCode: Int? = null,
    @SerializedName("responseMessage") val responseMessage: String? = null,
    @SerializedName("responseData") val responseData: UserBookingExtendResponseData? = null
)
