/*
 * Declares the vehicle endpoints for Retrofit: dropdown data, listing, creation, update and
 * deletion. Create and update send multipart forms that can carry two image parts alongside the
 * text fields. Deletion posts the vehicle id as a url-encoded field rather than putting it in the
 * path.
 */
package com.network.api

import com.network.model.ContactResponse
import com.network.model.VehicleDropdownDataResponse
import com.network.model.VehicleListResponse
import com.network.model.VehicleResponse
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface VehicleApi {
    /**
     * Sends only the nonce, timestamp and token headers, without the Authorization header the
     * other vehicle calls take.
     */
    @GET("vehicles/dropdown-data")
    fun getVehicleDropdownData(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String
    ): Call<VehicleDropdownDataResponse>

    @FormUrlEncoded
    @POST("vehicles/delete")
    fun deleteVehicle(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Header("Authorization") authorization: String,
        @Field("iVehicleId") iVehicleId: Int
    ): Call<ContactResponse>

    /**
     * The image parameters carry no part name in the annotation because a MultipartBody.Part holds
     * its own name and filename. Callers must therefore build them with the intended form names.
     * Every defaulted parameter is null when omitted, and null parts are skipped, so an update
     * without new images sends only the text parts.
     */
    @Multipart
    @POST("vehicles/update")
    fun updateVehicle(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Header("Authorization") authorization: String,
        @Part("iVehicleId") iVehicleId: Int,
        @Part("iVehicleTypeId") iVehicleTypeId: Int,
        @Part("vPlateNumber") vPlateNumber: String,
        @Part("vVehicleName") vVehicleName: String,
        @Part("vVehicleModelName") vVehicleModelName: String,
        @Part("iStateId") iStateId: Int? = null,
        @Part("vStateName") vStateName: String? = null,
        @Part vVehicleBackImage: MultipartBody.Part? = null,
        @Part iVehicleImage: MultipartBody.Part? = null
    ): Call<VehicleResponse>

    /**
     * Takes the same parts and defaults as updateVehicle, minus iVehicleId.
     */
    @Multipart
    @POST("vehicles/create")
    fun addVehicle(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Header("Authorization") authorization: String,
        @Part("iVehicleTypeId") iVehicleTypeId: Int,
        @Part("vPlateNumber") vPlateNumber: String,
        @Part("vVehicleName") vVehicleName: String,
        @Part("vVehicleModelName") vVehicleModelName: String,
        @Part("iStateId") iStateId: Int? = null,
        @Part("vStateName") vStateName: String? = null,
        @Part vVehicleBackImage: MultipartBody.Part? = null,
        @Part iVehicleImage: MultipartBody.Part? = null
    ): Call<VehicleResponse>

    /**
     * A null iVehicleTypeId drops the query, so the vehicles endpoint is requested with no type
     * filter.
     */
    @GET("vehicles")
    fun getVehicles(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Header("Authorization") authorization: String,
        @Query("iVehicleTypeId") iVehicleTypeId: Int?
    ): Call<VehicleListResponse>
}
