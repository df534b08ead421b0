/*
 * Describes one vehicle type's free capacity at a spot, filled by Gson from the JSON keys, and
 * makes it Parcelable so it can pass between screens. The Parcel constructor rebuilds it from the
 * same five values writeToParcel emits.
 */
package com.network.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * What a spot offers one vehicle type: the free slots for hourly, daily and monthly parking.
 */
data class ParkingLotAvailibilityResponseData(
    @SerializedName("iVehicleTypeId") val vehicleTypeId: Int? = null,
    @SerializedName("vVehicleTypeName") val vehicleTypeName: String? = null,
    @SerializedName("iAvailableForHour") val availableForHour: Int? = null,
    @SerializedName("iAvailableForDay") val availableForDay: Int? = null,
    @SerializedName("iAvailableForMonth") val availableForMonth: Int? = null
) : Parcelable {
    // Reads in the order writeToParcel writes.
    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int
    )

    /**
     * The id and the counts use writeValue, which tags each value with its type, so a null count
     * comes back null, not 0. Moving a line here without also moving it in the constructor would
     * shift every later field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(vehicleTypeId)
        parcel.writeString(vehicleTypeName)
        parcel.writeValue(availableForHour)
        parcel.writeValue(availableForDay)
        parcel.writeValue(availableForMonth)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ParkingLotAvailibilityResponseData> {
        override fun createFromParcel(parcel: Parcel): ParkingLotAvailibilityResponseData = ParkingLotAvailibilityResponseData(parcel)
        override fun newArray(size: Int): Array<ParkingLotAvailibilityResponseData?> = arrayOfNulls(size)
    }
}
