/*
 * Declares the help-request endpoints for Retrofit: one fetches the dropdown data, the other
 * submits a request as a multipart form.
 */
package com.network.api

import com.network.model.HelpDropdownDataResponse
import com.network.model.UserHelpRequestResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface HelpRequestApi {
    @GET("user-help-request/dropdown-data")
    fun getHelpRequestDropdownData(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Header("Authorization") authorization: String
    ): Call<HelpDropdownDataResponse>

    /**
     * iUserBookingId and iParkingLotId are optional, and a null value leaves that part out. A
     * request tied to neither sends only iHelpSubjectId and vMessage.
     */
    @Multipart
    @POST("user-help-request/create")
    fun createHelpRequest(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Header("Authorization") authorization: String,
        @Part("iHelpSubjectId") iHelpSubjectId: Int,
        @Part("vMessage") vMessage: String,
        @Part("iUserBookingId") iUserBookingId: Int?,
        @Part("iParkingLotId") iParkingLotId: Int?
    ): Call<UserHelpRequestResponse>
}
