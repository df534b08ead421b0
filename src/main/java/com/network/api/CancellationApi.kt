/*
 * Declares the Retrofit multipart call that creates a cancellation request for a booking, with the
 * Authorization header required. A null reasonId leaves that part out, while the booking id and
 * description are always sent.
 */
package com.network.api

import com.network.model.CancellationRequestResponse

import retrofit2.Call
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface CancellationApi {

        @Multipart
        @POST("cancellation-request/create")
       fun createCancellationRequest(
           @Header("nonce") nonce: String,
           @Header("timestamp") timestamp: String,
           @Header("token") token: String,
           @Header("Authorization") authHeader: String,
           @Part("iCancellationReasonId") reasonId: Int?,
           @Part("iUserBookingId") bookingId: Int,
           @Part("vCancellationRequestDesc") description: String
       ): Call<CancellationRequestResponse>
   }
