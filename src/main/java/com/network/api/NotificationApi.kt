/*
 * Declares the notification endpoints for Retrofit: a paged list, plus deleting and marking as
 * read. Deleting and marking as read both pass the target ids together in one iUserNotificationIds
 * form field.
 */
package com.network.api

import com.network.model.ContactResponse
import com.network.model.UserNotificationPaginationResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface NotificationApi {
    /**
     * page is required and is sent as a query parameter on every call.
     */
    @GET("notification")
    fun getNotifications(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Header("Authorization") authorization: String,
        @Query("page") page: Int
    ): Call<UserNotificationPaginationResponse>

    /**
     * The ids are nullable here, and when null the field is left out of the form body entirely.
     */
    @FormUrlEncoded
    @POST("notification/delete")
    fun deleteNotifications(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Header("Authorization") authorization: String,
        @Field("iUserNotificationIds") iUserNotificationIds: String?
    ): Call<ContactResponse>

    /**
     * Unlike deletion, the ids string is required here, so the field is always sent.
     */
    @FormUrlEncoded
    @POST("notification/read")
    fun markNotificationsRead(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Header("Authorization") authorization: String,
        @Field("iUserNotificationIds") iUserNotificationIds: String
    ): Call<ContactResponse>
}
