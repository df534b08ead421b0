/*
 * Declares the Retrofit calls for e-mail sign-in, sign-up, forgot-password and social sign-in.
 * None of them sends an Authorization header; each carries only the nonce, timestamp and token
 * headers. Each returns an ApiResponse except forgotPassword, which returns a ContactResponse.
 */
package com.network.api

import com.network.model.ApiResponse
import com.network.model.ContactResponse

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface AuthApi {
    /**
     * Form-encoded. Retrofit leaves out fields whose value is null, so a missing timezone, FCM
     * token or device name is simply not sent.
     */
    @FormUrlEncoded
    @POST("oauth/signin")
    fun signIn(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Field("vEmail") email: String,
        @Field("vPassword") password: String,
        @Field("tiUserType") userType: String,
        @Field("tiDeviceType") deviceType: String,
        @Field("vTimezone") timezone: String?,
        @Field("vDeviceToken") fcmToken: String?,
        @Field("vDeviceName") deviceName: String?
    ):Call<ApiResponse>

    @Multipart
    @POST("oauth/signup")
    fun signUp(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Part("vName") fullName: String,
        @Part("vEmail") email: String,
        @Part("vPassword") password: String,
        @Part("tiDeviceType") deviceType: String,
        @Part vImage: MultipartBody.Part? = null,
        @Part("vTimezone") timezone: String?= null,
        @Part("vDeviceToken") fcmToken: String?= null,
        @Part("vDeviceName") deviceName: String?= null
    ):Call<ApiResponse>

    @FormUrlEncoded
    @POST("oauth/forgot-password")
    fun forgotPassword(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Field("vEmail") email: String,
        @Field("tiUserType") userType: String
    ):Call<ContactResponse>

    /**
     * Signs in with a third-party access token, and service names the provider; the defaulted
     * fields are dropped when null.
     */
    @FormUrlEncoded
    @POST("oauth/social-signin")
    fun socialSignin(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Field("accessToken") accessToken: String,
        @Field("service") service: String,
        @Field("tiDeviceType") deviceType: String,
        @Field("vTimezone") timezone: String?= null,
        @Field("vDeviceToken") fcmToken: String?= null,
        @Field("vDeviceName") deviceName: String?= null
    ):Call<ApiResponse>


}
