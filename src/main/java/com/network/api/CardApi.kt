/*
 * Declares the saved-card endpoints for Retrofit: list cards, add one from a card token, mark one
 * as default and delete one. The last two address a card by iUserCardId, the same field name the
 * BookingApi payment calls send.
 */
package com.network.api

import com.network.model.CardListResponse
import com.network.model.CardResponse
import com.network.model.ContactResponse
import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface CardApi {
    @GET("user-card")
    fun getCards(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Header("Authorization") authorization: String
    ): Call<CardListResponse>

    /**
     * vCardToken is non-null, so the form body always carries exactly this one field.
     */
    @FormUrlEncoded
    @POST("user-card")
    fun addCard(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Header("Authorization") authorization: String,
        @Field("vCardToken") vCardToken: String
    ): Call<CardResponse>

    /**
     * Sends the id as a form field rather than in the path, unlike deleteCard.
     */
    @FormUrlEncoded
    @POST("user-card/set-default-card")
    fun setDefaultCard(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Header("Authorization") authorization: String,
        @Field("iUserCardId") iUserCardId: Int
    ): Call<CardResponse>

    /**
     * The id goes into the URL path, so deleting card 7 calls DELETE user-card/7, and the reply is
     * parsed as ContactResponse.
     */
    @DELETE("user-card/{iUserCardId}")
    fun deleteCard(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Header("Authorization") authorization: String,
        @Path("iUserCardId") iUserCardId: Int
    ): Call<ContactResponse>
}
