/*
 * Holds one user vehicle parsed by Gson and lets it pass between Android components as a
 * Parcelable. writeToParcel writes the four Int ids first and then the eight Strings. The Parcel
 * constructor, reached through the CREATOR companion, reads them back in that same order. A field
 * added or moved on only one side shifts every later read and corrupts the rebuilt object.
 */
package com.network.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class VehicleResponseData(
    @SerializedName("iVehicleId")
    val vehicleId: Int? = null,
    @SerializedName("iUserId")
    val userId: Int? = null,
    @SerializedName("iVehicleTypeId")
    val vehicleTypeId: Int? = null,
    @SerializedName("iStateId")
    val stateId: Int? = null,
    @SerializedName("vStateName")
    val stateName: String? = null,
    @SerializedName("vPlateNumber")
    val plateNumber: String? = null,
    @SerializedName("vVehicleName")
    val vehicleName: String? = null,
    @SerializedName("vVehicleModelName")
    val vehicleModelName: String? = null,
    @SerializedName("vVehicleTypeName")
    val vehicleTypeName: String? = null,
    @SerializedName("vVehicleImageUrl")
    val vehicleImageUrl: String? = null,
    @SerializedName("vVehicleFrontImage")
    val vehicleFrontImage: String? = null,
    @SerializedName("vVehicleBackImage")
    val vehicleBackImage: String? = null
) : Parcelable {
    /**
     * Reads the four Ints with readValue and then the eight Strings with readString, matching the
     * write order. The as? Int cast turns a written null into null instead of throwing.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    /**
     * writeValue stores a type tag with each Int, so a null id round-trips as null rather than as
     * 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(vehicleId)
        parcel.writeValue(userId)
        parcel.writeValue(vehicleTypeId)
        parcel.writeValue(stateId)
        parcel.writeString(stateName)
        parcel.writeString(plateNumber)
        parcel.writeString(vehicleName)
        parcel.writeString(vehicleModelName)
        parcel.writeString(vehicleTypeName)
        parcel.writeString(vehicleImageUrl)
        parcel.writeString(vehicleFrontImage)
        parcel.writeString(vehicleBackImage)
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR lets it act as the static CREATOR field that Android requires,
     * so no separate JvmField property is needed.
     */
    companion object CREATOR : Parcelable.Creator<VehicleResponseData> {
        override fun createFromParcel(parcel: Parcel): VehicleResponseData = VehicleResponseData(parcel)
        override fun newArray(size: Int): Array<VehicleResponseData?>  = arrayOfNulls(size)
    }

    /**
     * Prints the server's JSON key names, which makes log output easy to match against the
     * response body.
     */
    override fun toString(): String {
        return "VehicleResponseData(iVehicleId=$vehicleId, iUserId=$userId, iVehicleTypeId=$vehicleTypeId, iStateId=$stateId, vStateName=$stateName, vPlateNumber=$plateNumber, vVehicleName=$vehicleName, vVehicleModelName=$vehicleModelName, vVehicleTypeName=$vehicleTypeName, vVehicleImageUrl=$vehicleImageUrl, vVehicleFrontImage=$vehicleFrontImage, vVehicleBackImage=$vehicleBackImage)"
    }
}
