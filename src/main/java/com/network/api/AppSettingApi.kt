/*
 * Declares the Retrofit GET for app settings, sent with nonce, timestamp and token headers.
 * Authorization is nullable, and Retrofit omits a null header.
 */
package com.network.api

import com.network.model.AppSettingResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header

interface AppSettingApi {
    @GET("app-setting")
    fun getAppSettings(
        @Header("nonce")nonce: String,
        @Header("timestamp")timestamp: String,
        @Header("token")token: String,
        @Header("Authorization")authHeader: String?
    ) : Call<AppSettingResponse>
}
