/*
 * Holds one parking lot or spot record, whose fields Gson fills from the JSON keys named in the
 * SerializedName annotations, and carries that record between Android components as a Parcelable.
 * writeToParcel writes the 22 fields in a fixed order, and the Parcel constructor, reached through
 * CREATOR, reads them back in exactly that order. equals and hashCode both cover all 22 fields, so
 * records with equal values match as map keys or set entries. toString builds a display label from
 * the spot and lot titles.
 */
package com.network.model

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.google.gson.annotations.SerializedName

/**
 * Every parameter is nullable and defaults to null, so a key missing from the JSON leaves that
 * field null. Because all parameters have defaults, Kotlin also generates a no-argument
 * constructor. parkingLotTitle and parkingSpotTitle are var, and changing either one also changes
 * hashCode, equals and toString.
 */
class ParkingLotResponseData(@SerializedName("iParkingLotId") val parkingLotId: Int? = null,
                               @SerializedName("iParkingSpotId") val iParkingSpotId: Int? = null,
                               @SerializedName("iUserBookingId") val userBookingId: Int? = null,
                               @SerializedName("iVehicleTypeId") val vehicleTypeId: Int? = null,
                               @SerializedName("vVehicleTypeName") val vehicleTypeName: String? = null,
                               @SerializedName("vParkingLotTitle") var parkingLotTitle: String? = null,
                               @SerializedName("vParkingSpotTitle") var parkingSpotTitle: String? = null,
                               @SerializedName("tiParkingType") val parkingType: Int? = null,
                               @SerializedName("ParkingTypeName") val parkingTypeName: String? = null,
                               @SerializedName("tiIsNightRateDifferent") val isNightRateDifferent: Int? = null,
                               @SerializedName("tNightStartTime") val tNightStartTime: String? = null,
                               @SerializedName("tNightEndTime") val tNightEndTime: String? = null,
                               @SerializedName("vPrefix") val vPrefix: String? = null,
                               @SerializedName("vSuffix") val vSuffix: String? = null,
                               @SerializedName("vParkingLotNo") val vParkingLotNo: String? = null,
                               @SerializedName("vParkingLotPin") val parkingLotPin: String? = null,
                               @SerializedName("vPinInstruction") val pinInstruction: String? = null,
                               @SerializedName("fRatePerHour") val ratePerHour: Float? = null,
                               @SerializedName("fRatePerDay") val ratePerDay: Float? = null,
                               @SerializedName("fRatePerHourNight") val ratePerHourNight: Float? = null,
                               @SerializedName("fRatePerMonth") val ratePerMonth: Float? = null,
                               @SerializedName("tiIsBooked") val tiIsBooked: Int? = null) : Parcelable {


    // The read order here must match the write order in writeToParcel, field for field. Shifting
    // one line would hand a value to the wrong field or make a cast fail. Each `as? Int` or `as?
    // Float` turns a written null, or a value of another type, into null instead of throwing.
    constructor(parcel: Parcel) : this(
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readString(),
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Float::class.java.classLoader) as? Float,
            parcel.readValue(Float::class.java.classLoader) as? Float,
            parcel.readValue(Float::class.java.classLoader) as? Float,
            parcel.readValue(Float::class.java.classLoader) as? Float,
            parcel.readValue(Int::class.java.classLoader) as? Int
    )

    // Returns 0 because the parcel carries no file descriptors.
    override fun describeContents() = 0

    // Compares the same 22 fields that hashCode folds, which keeps equal objects on equal hashes.
    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        // The `is` check rejects null and any other type. It also smart-casts `other`, so `that`
        // is just a typed alias.
        if (other !is ParkingLotResponseData)
            return false
        val that = other
        return (parkingLotId == that.parkingLotId &&
                iParkingSpotId == that.iParkingSpotId &&
                userBookingId == that.userBookingId &&
                vehicleTypeId == that.vehicleTypeId &&
                vehicleTypeName == that.vehicleTypeName &&
                parkingLotTitle == that.parkingLotTitle &&
                parkingSpotTitle == that.parkingSpotTitle &&
                parkingType == that.parkingType &&
                parkingTypeName == that.parkingTypeName &&
                isNightRateDifferent == that.isNightRateDifferent &&
                tNightStartTime == that.tNightStartTime &&
                tNightEndTime == that.tNightEndTime &&
                vPrefix == that.vPrefix &&
                vSuffix == that.vSuffix &&
                vParkingLotNo == that.vParkingLotNo &&
                parkingLotPin == that.parkingLotPin &&
                pinInstruction == that.pinInstruction &&
                ratePerHour == that.ratePerHour &&
                ratePerDay == that.ratePerDay &&
                ratePerHourNight == that.ratePerHourNight &&
                ratePerMonth == that.ratePerMonth &&
                tiIsBooked == that.tiIsBooked)
    }

    // Standard 31-multiplier fold in which a null field adds 0, and overflow wraps silently. For
    // example, with parkingLotId = 5 and iParkingSpotId null, the first two steps give 31 * 5 + 0
    // = 155.
    override fun hashCode(): Int {
        var result = parkingLotId?.hashCode() ?: 0
        result = 31 * result + (iParkingSpotId?.hashCode() ?: 0)
        result = 31 * result + (userBookingId?.hashCode() ?: 0)
        result = 31 * result + (vehicleTypeId?.hashCode() ?: 0)
        result = 31 * result + (vehicleTypeName?.hashCode() ?: 0)
        result = 31 * result + (parkingLotTitle?.hashCode() ?: 0)
        result = 31 * result + (parkingSpotTitle?.hashCode() ?: 0)
        result = 31 * result + (parkingType?.hashCode() ?: 0)
        result = 31 * result + (parkingTypeName?.hashCode() ?: 0)
        result = 31 * result + (isNightRateDifferent?.hashCode() ?: 0)
        result = 31 * result + (tNightStartTime?.hashCode() ?: 0)
        result = 31 * result + (tNightEndTime?.hashCode() ?: 0)
        result = 31 * result + (vPrefix?.hashCode() ?: 0)
        result = 31 * result + (vSuffix?.hashCode() ?: 0)
        result = 31 * result + (vParkingLotNo?.hashCode() ?: 0)
        result = 31 * result + (parkingLotPin?.hashCode() ?: 0)
        result = 31 * result + (pinInstruction?.hashCode() ?: 0)
        result = 31 * result + (ratePerHour?.hashCode() ?: 0)
        result = 31 * result + (ratePerDay?.hashCode() ?: 0)
        result = 31 * result + (ratePerHourNight?.hashCode() ?: 0)
        result = 31 * result + (ratePerMonth?.hashCode() ?: 0)
        result = 31 * result + (tiIsBooked?.hashCode() ?: 0)
        return result
    }

    // Uses "spot - lot" only when both titles are non-empty; otherwise it falls back to the lot
    // title alone.
    override fun toString(): String {
        // For example, spot "A1" with lot "North" gives "A1 -  North", with two spaces after the
        // hyphen. Spot "A1" with an empty lot title gives "", and a null lot title with any spot
        // gives the text "null".
        return if (!TextUtils.isEmpty(parkingSpotTitle) && !TextUtils.isEmpty(parkingLotTitle)) "$parkingSpotTitle -  $parkingLotTitle" else parkingLotTitle.toString()
    }

    // writeValue stores a type tag before each boxed number, so a null Int or Float survives the
    // round trip and is read back by readValue. writeString also accepts null. The flags argument
    // is not consulted.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(parkingLotId)
        parcel.writeValue(iParkingSpotId)
        parcel.writeValue(userBookingId)
        parcel.writeValue(vehicleTypeId)
        parcel.writeString(vehicleTypeName)
        parcel.writeString(parkingLotTitle)
        parcel.writeString(parkingSpotTitle)
        parcel.writeValue(parkingType)
        parcel.writeString(parkingTypeName)
        parcel.writeValue(isNightRateDifferent)
        parcel.writeString(tNightStartTime)
        parcel.writeString(tNightEndTime)
        parcel.writeString(vPrefix)
        parcel.writeString(vSuffix)
        parcel.writeString(vParkingLotNo)
        parcel.writeString(parkingLotPin)
        parcel.writeString(pinInstruction)
        parcel.writeValue(ratePerHour)
        parcel.writeValue(ratePerDay)
        parcel.writeValue(ratePerHourNight)
        parcel.writeValue(ratePerMonth)
        parcel.writeValue(tiIsBooked)
    }

    // The Parcelable mechanism needs a static CREATOR field to rebuild instances from a Parcel.
    companion object {
        /**
         * JvmField exposes CREATOR as a plain static field on the class rather than through a
         * companion getter, which is where Android looks for it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ParkingLotResponseData> = object : Parcelable.Creator<ParkingLotResponseData> {
            // Delegates to the Parcel constructor, which depends on the field order written by
            // writeToParcel.
            override fun createFromParcel(parcel: Parcel): ParkingLotResponseData = ParkingLotResponseData(parcel)
            // Returns an array of the requested size with every slot null, for the framework to
            // fill when it unparcels arrays of this type.
            override fun newArray(size: Int): Array<ParkingLotResponseData?> = arrayOfNulls(size)
        }
    }
}
