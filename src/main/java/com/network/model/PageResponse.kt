/*
 * Envelope of a static page call; txContent defaults to an empty string, so an absent key gives no
 * text instead of null.
 */
package com.network.model

import com.google.gson.annotations.SerializedName

data class PageResponse(
    @SerializedName("responseCode") val responseCode: Int? = null,
    @SerializedName("responseMessage") val responseMessage: String? = null,
    @SerializedName("responseData") val responseData: PageResponseData? = null
)

data class PageResponseData(
    @SerializedName("txContent") val txContent: String = ""
)
