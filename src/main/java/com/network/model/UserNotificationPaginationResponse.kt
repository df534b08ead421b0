/*
 * Wraps one page of user notifications in a response of code, message and payload, which Gson
 * fills from JSON.
 */
package com.network.model

import com.google.gson.annotations.SerializedName

data class UserNotificationPaginationResponse(
    @SerializedName("responseCode") val responseCode: Int? = null,
    @SerializedName("responseMessage") val responseMessage: String? = null,
    @SerializedName("responseData") val responseData: UserNotificationPaginationResponseData? = null
)
