/*
 * Carries one booking-extension record decoded from JSON by Gson: the extension's ids, duration,
 * rate, amounts, fee, unit type and status, with each key mapped by @SerializedName. It can also
 * be written to an Android Parcel. writeToParcel and the Parcel constructor must keep their nine
 * fields in the same order, and CREATOR routes unparcelling to that constructor.
 */
package com.network.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class UserBookingExtendResponseData(
    @SerializedName("iUserBookingExtendId")
    val iUserBookingExtendId: Int? = null,
    @SerializedName("iUserBookingId")
    val iUserBookingId:Int? = null,
    @SerializedName("fExtendForTime")
    val extendForTime: Float? = null,
    @SerializedName("fExtendRate")
    val extendRate: Float? = null,
    @SerializedName("fExtendAmount")
    val fExtendAmount: Float? = null,
    @SerializedName("fConvinienceFee")
    val convenienceFee: Float? = null,
    @SerializedName("fTotalExtendAmount")
    val totalExtendAmount : Float? = null,
    @SerializedName("tiExtendUnitType")
    val extendUnitType: Int? = null,
    @SerializedName("tiExtendStatus")
    val tiExtendStatus: Int? = null
):Parcelable {
    /**
     * Reads the nine values in the order writeToParcel writes them: two Ints, five Floats, then
     * two Ints. Each value uses readValue with a safe cast, so a field written as null is restored
     * as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Float::class.java.classLoader) as? Float,
        parcel.readValue(Float::class.java.classLoader) as? Float,
        parcel.readValue(Float::class.java.classLoader) as? Float,
        parcel.readValue(Float::class.java.classLoader) as? Float,
        parcel.readValue(Float::class.java.classLoader) as? Float,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int
    ) {
    }

    /**
     * Every field goes through writeValue, so null amounts or ids are kept rather than being
     * turned into 0. Changing this order needs the same change in the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(iUserBookingExtendId)
        parcel.writeValue(iUserBookingId)
        parcel.writeValue(extendForTime)
        parcel.writeValue(extendRate)
        parcel.writeValue(fExtendAmount)
        parcel.writeValue(convenienceFee)
        parcel.writeValue(totalExtendAmount)
        parcel.writeValue(extendUnitType)
        parcel.writeValue(tiExtendStatus)
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The framework uses this CREATOR to build single instances and to size arrays, which start
     * filled with nulls.
     */
    companion object CREATOR : Parcelable.Creator<UserBookingExtendResponseData> {
        override fun createFromParcel(parcel: Parcel): UserBookingExtendResponseData {
            return UserBookingExtendResponseData(parcel)
        }

        override fun newArray(size: Int): Array<UserBookingExtendResponseData?> {
            return arrayOfNulls(size)
        }
    }

}
