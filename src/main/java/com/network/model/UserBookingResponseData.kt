/*
 * Carries one booking with its spot, lot, vehicle, payments and cancellation requests; Gson reads
 * it from JSON and it passes between screens as a Parcelable. The Parcel constructor and
 * writeToParcel walk all seventeen properties in the same order. Twelve boxed numbers go through
 * readValue and writeValue, three nested Parcelables through readParcelable and writeParcelable,
 * and two typed lists through createTypedArrayList and writeTypedList. A field added on one side
 * only would make every later read land on the wrong value.
 */
package com.network.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A booking. Times are epoch seconds; expiredIn is the seconds left.
 */
data class UserBookingResponseData(
    @SerializedName("iUserBookingId") val userBookingId: Int? = null,
    @SerializedName("iVehicleId") val vehicleId: Int? = null,
    @SerializedName("tiParkingUnitType") val parkingUnitType: Int? = null,
    @SerializedName("fParkingForTime") val parkingForTime: Float? = null,
    @SerializedName("fParkingRate") val parkingRate: Float? = null,
    @SerializedName("fTotalParkingAmount") val totalParkingAmount: Float? = null,
    @SerializedName("fConvinienceFee") val convenienceFee: Float? = null,
    @SerializedName("iParkingFromDatetime") val parkingFromDatetime: Int? = null,
    @SerializedName("iParkingToDatetime") val parkingToDatetime: Int? = null,
    @SerializedName("iExpiredIn") val expiredIn: Int? = null,
    @SerializedName("tiIsActive") val isActive: Int? = null,
    @SerializedName("tiIsPendingCancellationRequest") val isPendingCancellationRequest: Int? = null,
    @SerializedName("parkingSpotDetail") val parkingSpotDetail: ParkingSpotResponseData? = null,
    @SerializedName("parkingLotDetail") val parkingLotDetail: ParkingLotResponseData? = null,
    @SerializedName("vehicleDetail") val vehicleDetail: VehicleResponseData? = null,
    @SerializedName("paymentDetail") val paymentDetail: List<UserBookingPaymentResponseData>? = null,
    @SerializedName("cancellationDetail") val cancellationDetail: List<CancellationRequestResponseData>? = null
) : Parcelable {
    // Reads in the order writeToParcel writes.
    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Float::class.java.classLoader) as? Float,
        parcel.readValue(Float::class.java.classLoader) as? Float,
        parcel.readValue(Float::class.java.classLoader) as? Float,
        parcel.readValue(Float::class.java.classLoader) as? Float,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readParcelable(ParkingSpotResponseData::class.java.classLoader),
        parcel.readParcelable(ParkingLotResponseData::class.java.classLoader),
        parcel.readParcelable(VehicleResponseData::class.java.classLoader),
        parcel.createTypedArrayList(UserBookingPaymentResponseData.CREATOR),
        parcel.createTypedArrayList(CancellationRequestResponseData.CREATOR)
    )

    /**
     * writeValue puts a type tag before each number, so null Ints and Floats come back null.
     * Floats stay Float, so an amount such as 12.5 round-trips exactly.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(userBookingId)
        parcel.writeValue(vehicleId)
        parcel.writeValue(parkingUnitType)
        parcel.writeValue(parkingForTime)
        parcel.writeValue(parkingRate)
        parcel.writeValue(totalParkingAmount)
        parcel.writeValue(convenienceFee)
        parcel.writeValue(parkingFromDatetime)
        parcel.writeValue(parkingToDatetime)
        parcel.writeValue(expiredIn)
        parcel.writeValue(isActive)
        parcel.writeValue(isPendingCancellationRequest)
        // writeParcelable writes the object's class name before its fields, which is why the
        // constructor passes each nested class's loader to readParcelable. A null detail is
        // written as a null name and read back as null.
        parcel.writeParcelable(parkingSpotDetail, flags)
        parcel.writeParcelable(parkingLotDetail, flags)
        parcel.writeParcelable(vehicleDetail, flags)
        // writeTypedList writes the size, or -1 for a null list, and then each element.
        // createTypedArrayList therefore returns null for a null list and an empty list for an
        // empty one.
        parcel.writeTypedList(paymentDetail)
        parcel.writeTypedList(cancellationDetail)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<UserBookingResponseData> {
        override fun createFromParcel(parcel: Parcel): UserBookingResponseData = UserBookingResponseData(parcel)
        override fun newArray(size: Int): Array<UserBookingResponseData?> = arrayOfNulls(size)
    }
}
