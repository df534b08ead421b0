/*
 * Declares the Retrofit calls for a user's profile, password, contact form, mobile number, OTP and
 * sign-out. Six of the eight send an Authorization header; verifyOtp and resendOtp carry only the
 * nonce, timestamp and token headers. Results are ApiResponse for getProfile, editProfile and
 * verifyOtp, and ContactResponse for the rest.
 */
package com.network.api

import com.network.model.ApiResponse
import com.network.model.ContactResponse

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface UserApi {
    @GET("user/profile")
    fun getProfile(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse>

    /**
     * Multipart; a null vImage part is left out of the request. The number fields here are
     * vNewISDCode and vNewMobileNumber, unlike addMobileNumber's vISDCode and vMobileNumber.
     */
    @Multipart
    @POST("user/edit-profile")
    fun editProfile(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Header("Authorization") authHeader: String,
        @Part("vName") fullName: String,
        @Part("vEmail") email: String,
        @Part("vNewISDCode") isdCode: String,
        @Part("vNewMobileNumber") mobileNumber: String,
        @Part vImage: MultipartBody.Part?
    ): Call<ApiResponse>

    /**
     * The current password, the new one and its confirmation go as three separate form fields.
     */
    @FormUrlEncoded
    @POST("user/change-password")
    fun changePassword(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Header("Authorization") authHeader: String,
        @Field("currentPassword") currentPassword: String,
        @Field("vNewPassword") newPassword: String,
        @Field("confirmPassword") confirmPassword: String
    ): Call<ContactResponse>

    @FormUrlEncoded
    @POST("user/contact-us")
    fun contactUs(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Header("Authorization") authHeader: String,
        @Field("vName") fullName: String,
        @Field("vEmail") email: String,
        @Field("vSubject") subject: String,
        @Field("vMessage") message: String
    ): Call<ContactResponse>

    /**
     * Sends the ISD code and the number as separate fields rather than one combined string.
     */
    @FormUrlEncoded
    @POST("user/add-mobile-number")
    fun addMobileNumber(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Header("Authorization") authHeader: String,
        @Field("vISDCode") isdCode: String,
        @Field("vMobileNumber") mobileNumber: String
    ): Call<ContactResponse>

    /**
     * Sends no Authorization header. The device type, FCM token and device name go along with the
     * OTP, and a null token or name field is omitted.
     */
    @FormUrlEncoded
    @POST("user/verify-otp")
    fun verifyOtp(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Field("vMobileNumber") mobileNumber: String,
        @Field("vOTP") otp: String,
        @Field("tiDeviceType") tiDeviceType: String,
        @Field("vDeviceToken") fcmToken: String?,
        @Field("vDeviceName") deviceName: String?
    ): Call<ApiResponse>

    /**
     * Needs only the mobile number and no Authorization header, like verifyOtp.
     */
    @FormUrlEncoded
    @POST("user/resend-otp")
    fun resendOtp(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Field("vMobileNumber") mobileNumber: String
    ): Call<ContactResponse>

    /**
     * A POST with no body parameters; only the four headers are sent.
     */
    @POST("user/sign-out")
    fun signOut(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Header("Authorization") authHeader: String
    ): Call<ContactResponse>
}
