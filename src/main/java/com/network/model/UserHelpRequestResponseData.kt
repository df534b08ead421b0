/*
 * Holds one help request as Gson reads it from JSON, each property bound to the key named in its
 * SerializedName annotation, with the related user, parking lot, spot, booking and vehicle records
 * nested inside.
 */
package com.network.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so a key missing from the JSON leaves that
 * property null and callers must check it before use.
 */
data class UserHelpRequestResponseData(
    @SerializedName("iUserHelpRequestId") val iUserHelpRequestId: Int? = null,
    @SerializedName("iUserBookingId") val iUserBookingId: Int? = null,
    @SerializedName("iParkingLotId") val iParkingLotId: Int? = null,
    @SerializedName("iHelpSubjectId") val iHelpSubjectId: Int? = null,
    @SerializedName("vHelpSubject") val vHelpSubject: String? = null,
    @SerializedName("iUserId") val iUserId: Int? = null,
    @SerializedName("vMessage") val vMessage: String? = null,
    @SerializedName("tiRequestStatus") val tiRequestStatus: Int? = null,
    @SerializedName("iCreatedAt") val iCreatedAt: Int? = null,
    @SerializedName("userDetail") val userDetail: UserMasterResponseData? = null,
    @SerializedName("parkingLotDetail") val parkingLotDetail: ParkingLotResponseData? = null,
    @SerializedName("parkingSpotDetail") val parkingSpotDetail: ParkingSpotResponseData? = null,
    @SerializedName("bookingDetail") val bookingDetail: UserBookingResponseData? = null,
    @SerializedName("vehicleDetail") val vehicleDetail: VehicleResponseData? = null
)
