package com.network.model

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.google.gson.annotations.SerializedName

class ParkingLotResponseData(@SerializedName("iParkingLotId") val iParkingLotId: Int? = null,
                               @SerializedName("iParkingSpotId") val iParkingSpotId: Int? = null,
                               @SerializedName("iUserBookingId") val iUserBookingId: Int? = null,
                               @SerializedName("iVehicleTypeId") val iVehicleTypeId: Int? = null,
                               @SerializedName("vVehicleTypeName") val vVehicleTypeName: String? = null,
                               @SerializedName("vParkingLotTitle") var vParkingLotTitle: String? = null,
                               @SerializedName("vParkingSpotTitle") var vParkingSpotTitle: String? = null,
                               @SerializedName("tiParkingType") val tiParkingType: Int? = null,
                               @SerializedName("ParkingTypeName") val parkingTypeName: String? = null,
                               @SerializedName("tiIsNightRateDifferent") val tiIsNightRateDifferent: Int? = null,
                               @SerializedName("tNightStartTime") val tNightStartTime: String? = null,
                               @SerializedName("tNightEndTime") val tNightEndTime: String? = null,
                               @SerializedName("vPrefix") val vPrefix: String? = null,
                               @SerializedName("vSuffix") val vSuffix: String? = null,
                               @SerializedName("vParkingLotNo") val vParkingLotNo: String? = null,
                               @SerializedName("vParkingLotPin") val vParkingLotPin: String? = null,
                               @SerializedName("vPinInstruction") val vPinInstruction: String? = null,
                               @SerializedName("fRatePerHour") val fRatePerHour: Float? = null,
                               @SerializedName("fRatePerDay") val fRatePerDay: Float? = null,
                               @SerializedName("fRatePerHourNight") val fRatePerHourNight: Float? = null,
                               @SerializedName("fRatePerMonth") val fRatePerMonth: Float? = null,
                               @SerializedName("tiIsBooked") val tiIsBooked: Int? = null) : Parcelable {


    // Reads must follow the exact order and kind (readValue or readString) used in writeToParcel.
    // Adding, removing or reordering a field on one side only shifts every later field, and the
    // "as? Int" / "as? Float" casts then turn the mismatched values into null rather than failing.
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

    // 0 because no field holds a file descriptor.
    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other !is ParkingLotResponseData)
            return false
        val that = other
        // Compares all 22 fields, including the two mutable titles. Keep this list and hashCode in
        // step, or equal objects may hash differently.
        return (iParkingLotId == that.iParkingLotId &&
                iParkingSpotId == that.iParkingSpotId &&
                iUserBookingId == that.iUserBookingId &&
                iVehicleTypeId == that.iVehicleTypeId &&
                vVehicleTypeName == that.vVehicleTypeName &&
                vParkingLotTitle == that.vParkingLotTitle &&
                vParkingSpotTitle == that.vParkingSpotTitle &&
                tiParkingType == that.tiParkingType &&
                parkingTypeName == that.parkingTypeName &&
                tiIsNightRateDifferent == that.tiIsNightRateDifferent &&
                tNightStartTime == that.tNightStartTime &&
                tNightEndTime == that.tNightEndTime &&
                vPrefix == that.vPrefix &&
                vSuffix == that.vSuffix &&
                vParkingLotNo == that.vParkingLotNo &&
                vParkingLotPin == that.vParkingLotPin &&
                vPinInstruction == that.vPinInstruction &&
                fRatePerHour == that.fRatePerHour &&
                fRatePerDay == that.fRatePerDay &&
                fRatePerHourNight == that.fRatePerHourNight &&
                fRatePerMonth == that.fRatePerMonth &&
                tiIsBooked == that.tiIsBooked)
    }

    // Standard 31-multiplier fold in which a null field adds 0, and overflow wraps silently. For
    // example, with iParkingLotId = 5 and iParkingSpotId null, the first two steps give 31 * 5 + 0
    // = 155.
    override fun hashCode(): Int {
        var result = iParkingLotId?.hashCode() ?: 0
        result = 31 * result + (iParkingSpotId?.hashCode() ?: 0)
        result = 31 * result + (iUserBookingId?.hashCode() ?: 0)
        result = 31 * result + (iVehicleTypeId?.hashCode() ?: 0)
        result = 31 * result + (vVehicleTypeName?.hashCode() ?: 0)
        result = 31 * result + (vParkingLotTitle?.hashCode() ?: 0)
        result = 31 * result + (vParkingSpotTitle?.hashCode() ?: 0)
        result = 31 * result + (tiParkingType?.hashCode() ?: 0)
        result = 31 * result + (parkingTypeName?.hashCode() ?: 0)
        result = 31 * result + (tiIsNightRateDifferent?.hashCode() ?: 0)
        result = 31 * result + (tNightStartTime?.hashCode() ?: 0)
        result = 31 * result + (tNightEndTime?.hashCode() ?: 0)
        result = 31 * result + (vPrefix?.hashCode() ?: 0)
        result = 31 * result + (vSuffix?.hashCode() ?: 0)
        result = 31 * result + (vParkingLotNo?.hashCode() ?: 0)
        result = 31 * result + (vParkingLotPin?.hashCode() ?: 0)
        result = 31 * result + (vPinInstruction?.hashCode() ?: 0)
        result = 31 * result + (fRatePerHour?.hashCode() ?: 0)
        result = 31 * result + (fRatePerDay?.hashCode() ?: 0)
        result = 31 * result + (fRatePerHourNight?.hashCode() ?: 0)
        result = 31 * result + (fRatePerMonth?.hashCode() ?: 0)
        result = 31 * result + (tiIsBooked?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // Gives "A1 -  North" (two spaces after the dash) only when both titles are non-empty.
        // Otherwise it gives the lot title alone, and a null lot title gives the text "null".
        return if (!TextUtils.isEmpty(vParkingSpotTitle) && !TextUtils.isEmpty(vParkingLotTitle)) "$vParkingSpotTitle -  $vParkingLotTitle" else vParkingLotTitle.toString()
    }

    // readValue and writeValue keep a null Int or Float as null, and writeString/readString do the
    // same for null strings, so an absent JSON field stays null after a round trip. Keep this
    // order in step with the Parcel constructor.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(iParkingLotId)
        parcel.writeValue(iParkingSpotId)
        parcel.writeValue(iUserBookingId)
        parcel.writeValue(iVehicleTypeId)
        parcel.writeString(vVehicleTypeName)
        parcel.writeString(vParkingLotTitle)
        parcel.writeString(vParkingSpotTitle)
        parcel.writeValue(tiParkingType)
        parcel.writeString(parkingTypeName)
        parcel.writeValue(tiIsNightRateDifferent)
        parcel.writeString(tNightStartTime)
        parcel.writeString(tNightEndTime)
        parcel.writeString(vPrefix)
        parcel.writeString(vSuffix)
        parcel.writeString(vParkingLotNo)
        parcel.writeString(vParkingLotPin)
        parcel.writeString(vPinInstruction)
        parcel.writeValue(fRatePerHour)
        parcel.writeValue(fRatePerDay)
        parcel.writeValue(fRatePerHourNight)
        parcel.writeValue(fRatePerMonth)
        parcel.writeValue(tiIsBooked)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ParkingLotResponseData> = object : Parcelable.Creator<ParkingLotResponseData> {
            override fun createFromParcel(parcel: Parcel): ParkingLotResponseData = ParkingLotResponseData(parcel)
            // Elements stay null until the caller fills them.
            override fun newArray(size: Int): Array<ParkingLotResponseData?> = arrayOfNulls(size)
        }
    }
}
