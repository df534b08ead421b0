/*
 * Holds the details of a booking in progress: the vehicle, spot, lot, unit type, duration, amount
 * and an optional booking response. Implementing Parcelable lets these details travel in Intents
 * or Bundles. writeToParcel and the Parcel constructor must handle the fields in the same order
 * with matching types, or the values shift into the wrong fields. The framework uses CREATOR to
 * rebuild the object.
 */
package com.bravolor.model

import android.os.Parcel
import android.os.Parcelable
import com.network.model.UserBookingResponseData

data class BookingRequestData(
    val vehicleType: Int,
    val vehicleTypeName: String?,
    var vehicleId: Int?,
    val parkingSpotId: Int,
    val parkingLotId: Int,
    val parkingUnitType: Int,
    val parkingForTime: Float,
    val parkingAmount: Float,
    val userBookingResponseData: UserBookingResponseData?
): Parcelable {
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readString(),
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readInt(),
        source.readInt(),
        source.readInt(),
        source.readFloat(),
        source.readFloat(),
        source.readParcelable<UserBookingResponseData>(UserBookingResponseData::class.java.classLoader)
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(vehicleType)
        writeString(vehicleTypeName)
        writeValue(vehicleId)
        writeInt(parkingSpotId)
        writeInt(parkingLotId)
        writeInt(parkingUnitType)
        writeFloat(parkingForTime)
        writeFloat(parkingAmount)
        writeParcelable(userBookingResponseData, 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BookingRequestData> =
            object : Parcelable.Creator<BookingRequestData> {
                override fun createFromParcel(source: Parcel): BookingRequestData =
                    BookingRequestData(source)

                override fun newArray(size: Int): Array<BookingRequestData?> = arrayOfNulls(size)
            }
    }
}
