/*
 * Declares the Retrofit calls for one parking spot's details and for a paged, filtered spot
 * search. Both send nonce, timestamp, token and Authorization headers.
 */
package com.network.api

import com.network.model.ParkingSpotDetailResponse
import com.network.model.ParkingSpotPaginationResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

interface ParkingSpotApi {
    //Get Parking Spot Details
    @GET("parking-spot/{iParkingSpotId}")
    fun getParkingSpotDetail(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Header("Authorization") authHeader: String,
        @Path("iParkingSpotId") parkingSpotId: Int,
        @Query("fLatitude") fLatitude: Double?,
        @Query("fLongitude") fLongitude: Double?,
        @Query("searchTerm") searchTerm: String?,
        @Query("tiSearchType") searchType: String? = null,
        @Query("iVehicleTypeId") vehicleType: String?,
        @Query("tiBookStatus") bookingStatus: String?,
        @Query("tiParkingType") parkingType: String?,
        @Query("MinParkingCost") minPrice: Int?,
        @Query("MaxParkingCost") maxPrice: Int?,
        @Query("tiBookingCostType") costType: Int?
    ):Call<ParkingSpotDetailResponse>

    //Filter Parking Spots
    @GET("parking-spot/filter")
    fun filterParkingSpots(
        @Header("nonce") nonce: String,
        @Header("timestamp") timestamp: String,
        @Header("token") token: String,
        @Header("Authorization") authHeader: String,
        @Query("searchTerm") searchTerm: String,
        @Query("tiSearchType") searchType: String?,
        @Query("iVehicleTypeId") vehicleTypeId: String?,
        @Query("tiBookStatus") bookingStatus: String?,
        @Query("tiParkingType") parkingType: String?,
        @Query("MinParkingCost") minPrice: Int?,
        @Query("MaxParkingCost") maxPrice: Int?,
        @Query("tiBookingCostType") costType: Int?,
        @Query("fLatitude") latitude: Double,
        @Query("fLongitude") longitude: Double,
        @Query("page") pageNo: Int,
        @Query("NELat") neLat: String?,
        @Query("NELong") neLong: String?,
        @Query("SELat") seLat: String?,
        @Query("SELong") seLong: String?,
        @Query("SWLat") swLat: String?,
        @Query("SWLong") swLong: String?,
        @Query("NWLat") nwLat: String?,
        @Query("NWLong") nwLong: String?
    ): Call<ParkingSpotPaginationResponse>
}
