/*
 * Carries one parking spot as decoded from JSON by Gson, with each property matched to its wire
 * key by @SerializedName, and lets the spot be passed through Android Parcels. writeToParcel
 * writes the fields in one fixed order, and the Parcel constructor reads them back in that same
 * order; CREATOR hands reading to that constructor. Nested lot and availability lists go through
 * their own CREATORs. displayTitle joins the title and venue name into one label.
 */
package com.network.model

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so a key missing from the JSON leaves its field
 * null.
 */
data class ParkingSpotResponseData(
    @SerializedName("iParkingSpotId")
    val parkingSpotId:Int? = null,
    @SerializedName("vParkingSpotTitle")
    val vParkingSpotTitle:String? = null,
    @SerializedName("vOwnerEmailId")
    val vOwnerEmailId:String? = null,
    @SerializedName("txSpecialInstruction")
    val specialInstruction:String? = null,
    @SerializedName("vAddress")
    val address:String? = null,
    @SerializedName("vVenueName")
    val vVenueName:String? = null,
    @SerializedName("fLatitude")
    val latitude: Double? = null,
    @SerializedName("fLongitude")
    val longitude: Double? = null,
    @SerializedName("fDistance")
    val fDistance: Double? = null,
    @SerializedName("tiHasCloseTime")
    val hasCloseTime: Int? = null,
    @SerializedName("tCloseStartTime")
    val tCloseStartTime:String? = null,
    @SerializedName("tCloseEndTime")
    val tCloseEndTime:String? = null,
    @SerializedName("iCloseStartInSec")
    val iCloseStartInSec: Int? = null,
    @SerializedName("iCloseEndInSec")
    val iCloseEndInSec: Int? = null,
    @SerializedName("ParkingLots")
    val parkingLots: List<ParkingLotResponseData>? = null,
    @SerializedName("ParkingLotAvailibility")
    val parkingLotAvailibility: MutableList<ParkingLotAvailibilityResponseData>? = null,
    @SerializedName("parkingSpotImageUrl")
    val parkingSpotImageUrl: String? = null,
    @SerializedName("parkingSpotImages")
    val parkingSpotImages: List<String>? = null,
    @SerializedName("totalAvailableSlots")
    val totalAvailableSlots: Int? = null,
    @SerializedName("tiIsHalfHourParkingAvailable")
    val halfHourParkingAvailable: Int? = null,
    @SerializedName("tiBookStatus")
    val tiBookStatus: Int? = null
):Parcelable {
    // Reads the fields in exactly the order writeToParcel writes them, and any reorder on either
    // side shifts every later value. Numbers are read with readValue plus a safe cast, so a null
    // written by writeValue comes back as null and not as zero.
    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.createTypedArrayList(ParkingLotResponseData.CREATOR),
        parcel.createTypedArrayList(ParkingLotAvailibilityResponseData.CREATOR),
        parcel.readString(),
        parcel.createStringArrayList(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int
    ) {
    }

    // Builds the label on each read and does not store it. With title "Lot A" and venue "Mall" it
    // gives "Lot A - Mall". With a null or empty venue it gives just "Lot A". A null title with
    // venue "Mall" gives " - Mall".
    val displayTitle: String get() {
        val sb = StringBuilder(vParkingSpotTitle.orEmpty())
        if(!TextUtils.isEmpty(vVenueName)){
            sb.append(" - ")
            sb.append(vVenueName)
        }
        return sb.toString()
    }

    // Nullable numbers go through writeValue, which records a type tag so null survives the round
    // trip. Typed and string lists written as null are read back as null by the matching create
    // calls.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(parkingSpotId)
        parcel.writeString(vParkingSpotTitle)
        parcel.writeString(vOwnerEmailId)
        parcel.writeString(specialInstruction)
        parcel.writeString(address)
        parcel.writeString(vVenueName)
        parcel.writeValue(latitude)
        parcel.writeValue(longitude)
        parcel.writeValue(fDistance)
        parcel.writeValue(hasCloseTime)
        parcel.writeString(tCloseStartTime)
        parcel.writeString(tCloseEndTime)
        parcel.writeValue(iCloseStartInSec)
        parcel.writeValue(iCloseEndInSec)
        parcel.writeTypedList(parkingLots)
        parcel.writeTypedList(parkingLotAvailibility)
        parcel.writeString(parkingSpotImageUrl)
        parcel.writeStringList(parkingSpotImages)
        parcel.writeValue(totalAvailableSlots)
        parcel.writeValue(halfHourParkingAvailable)
        parcel.writeValue(tiBookStatus)
    }

    // Returns 0 because no field holds a file descriptor.
    override fun describeContents(): Int {
        return 0
    }

    // The Android framework looks for this static CREATOR field when it rebuilds the object from a
    // Parcel.
    companion object CREATOR : Parcelable.Creator<ParkingSpotResponseData> {
        override fun createFromParcel(parcel: Parcel): ParkingSpotResponseData {
            return ParkingSpotResponseData(parcel)
        }

        override fun newArray(size: Int): Array<ParkingSpotResponseData?> {
            return arrayOfNulls(size)
        }
    }

}
