/*
 * Declares the booking endpoints as a Retrofit service interface, which a Retrofit instance turns
 * into HTTP calls against its base URL. Every method takes the same four header values: nonce,
 * timestamp, token and Authorization. The caller must produce them for each request. Each method
 * returns an unexecuted Call whose body is parsed into the named response model. The endpoints
 * that act on an existing booking identify it by iUserBookingId, in the path, the query or the
 * form body. payBooking and extendBooking share the tiPaymentType, iUserCardId and
 * vBraintreePaymentToken fields.
 */
package com.network.api

import com.network.model.ContactResponse
import com.network.model.StringDataResponse
import com.network.model.UserBookingExtendResponse
import com.network.model.UserBookingPaginationResponse
import com.network.model.UserBookingResponse
import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface BookingApi {
    // Creates a booking for a parking spot
    @FormUrlEncoded
    @POST("user-booking")
    fun createBooking(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Header("Authorization") authorization: String,
        @Field("iParkingSpotId") iParkingSpotId: Int,
        @Field("iParkingLotId") iParkingLotId: Int,
        @Field("iVehicleId") iVehicleId: Int,
        @Field("tiParkingUnitType") tiParkingUnitType: Int,
        @Field("fParkingForTime") fParkingForTime: Float
    ): Call<UserBookingResponse>

    // Pays for a booking, either with a saved card or a Braintree payment token
    @FormUrlEncoded
    @POST("user-booking/payment")
    fun payBooking(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Header("Authorization") authorization: String,
        @Field("iUserBookingId") iUserBookingId: Int,
        @Field("tiPaymentType") tiPaymentType: Int,
        @Field("iUserCardId") iUserCardId: Int?,
        @Field("vBraintreePaymentToken") vBraintreePaymentToken: String?
    ): Call<UserBookingResponse>

    // fetches the braintree payment client token
    @GET("user-booking/braintree-token")
    fun getBraintreeToken(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Header("Authorization") authorization: String
    ): Call<StringDataResponse>

    // send specific booking id to view that booking
    @GET("user-booking/{iUserBookingId}")
    fun getBooking(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Header("Authorization") authorization: String,
        @Path("iUserBookingId") iUserBookingId: Int,
        @Query("iUserNotificationId") iUserNotificationId: Int?
    ): Call<UserBookingResponse>

    // paged list of bookings, filtered by status, active flag and search term
    @GET("user-booking")
    fun listBookings(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Header("Authorization") authorization: String,
        @Query("tiBookingStatus") tiBookingStatus: ArrayList<Int>?,
        @Query("tiIsActive") tiIsActive: Int?,
        @Query("searchTerm") searchTerm: String?,
        @Query("page") page: Int
    ): Call<UserBookingPaginationResponse>

    /**
     * Sends the single iUserBookingId value as a multipart form part instead of a url-encoded
     * field. The converter set on the Retrofit instance turns the Int into the part body, so its
     * exact encoding depends on that setup. Like the other methods, the returned Call can run only
     * once, and retrying needs clone().
     */
    @Multipart
    @POST("user-booking/send-receipt")
    fun sendReceipt(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Header("Authorization") authorization: String,
        @Part("iUserBookingId") iUserBookingId: Int
    ): Call<UserBookingResponse>

    // cancel booking
    @DELETE("user-booking/{iUserBookingId}")
    fun cancelBooking(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Header("Authorization") authorization: String,
        @Path("iUserBookingId") iUserBookingId: Int
    ): Call<ContactResponse>

    // get extend time estimation for existing booking
    @GET("user-booking/extend-quotation")
    fun getExtendQuotation(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Header("Authorization") authorization: String,
        @Query("iUserBookingId") iUserBookingId: Int,
        @Query("fExtendForTime") fExtendForTime: Float
    ): Call<UserBookingExtendResponse>

    // extend existing booking
    @FormUrlEncoded
    @POST("user-booking/extend")
    fun extendBooking(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Header("Authorization") authorization: String,
        @Field("iUserBookingId") iUserBookingId: Int,
        @Field("fExtendForTime") fExtendForTime: Float,
        @Field("tiPaymentType") tiPaymentType: Int,
        @Field("iUserCardId") iUserCardId: Int?,
        @Field("vBraintreePaymentToken") vBraintreePaymentToken: String?
    ): Call<UserBookingResponse>
}
