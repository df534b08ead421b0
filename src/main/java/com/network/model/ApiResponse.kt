package com.network.model

import com.google.gson.annotations.SerializedName

/**
 * The envelope of the sign-in, sign-up, profile and OTP calls.
 */
data class ApiResponse(
    @SerializedName("responseCode") val responseCode: Int? = null,
    @SerializedName("responseMessage") val responseMessage: String = "",
    @SerializedName("responseData") val responseData: UserMasterResponseData = UserMasterResponseData()
)
