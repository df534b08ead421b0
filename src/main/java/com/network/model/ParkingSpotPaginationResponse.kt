/*
 * Wraps one page of parking spots with its paging numbers. totalCount over pageSize gives the page
 * count: for example, 25 spots at 10 per page take three pages.
 */
package com.network.model

import com.google.gson.annotations.SerializedName

data class ParkingSpotPaginationResponse(
    @SerializedName("responseCode") val responseCode: Int? = null,
    @SerializedName("responseMessage") val responseMessage: String? = null,
    @SerializedName("responseData") val responseData: ParkingSpotPaginationResponseData? = null
)

data class ParkingSpotPaginationResponseData(
    @SerializedName("page") val page: Int? = null,
    @SerializedName("pageSize") val pageSize: Int? = null,
    @SerializedName("totalCount") val totalCount: Int? = null,
    @SerializedName("data") val data: List<ParkingSpotResponseData>? = null
)
