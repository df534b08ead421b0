/*
 * Carries one page of notifications with its page numbers and total count; data is null, not
 * empty, when the JSON omits it.
 */
package com.network.model

import com.google.gson.annotations.SerializedName

data class UserNotificationPaginationResponseData(
    @SerializedName("page") val page: Int? = null,
    @SerializedName("pageSize") val pageSize: Int? = null,
    @SerializedName("totalCount") val totalCount: Int? = null,
    @SerializedName("data") val data: List<UserNotificationResponseData>? = null
)
