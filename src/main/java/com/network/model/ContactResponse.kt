package com.network.model

import com.google.gson.annotations.SerializedName

/**
 * The envelope of the calls that answer with a message only.
 */
data class ContactResponse(
    @SerializedName("responseCode") val responseCode: Int? = null,
    @SerializedName("responseMessage") val responseMessage: String? = null
)
