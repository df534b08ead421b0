/*
 * Holds one payment record of a user's booking, filled by Gson from JSON keys given in each
 * SerializedName, and makes it Parcelable so it can be passed through an Android Parcel.
 * writeToParcel and the Parcel constructor must handle the fields in the same order, with the
 * nested card and extend details parcelled last. CREATOR rebuilds an instance by calling that
 * constructor.
 */
package com.network.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Every parameter defaults to null, so a key missing from the JSON leaves its property null; the
 * JSON key, not the Kotlin property name, decides the mapping.
 */
data class UserBookingPaymentResponseData(
    @SerializedName(value = "iUserBookingPaymentId") val iUserBookingPaymentId: Int? = null,
    @SerializedName(value = "iUserId") val iUserId: Int? = null,
    @SerializedName(value = "iUserBookingId") val iUserBookingId: Int? = null,
    @SerializedName(value = "iUserBookingExtendId") val userBookingExtendId: Int? = null,
    @SerializedName(value = "iUserCardId") val iUserCardId: Int? = null,
    @SerializedName(value = "vTransactionId") val transactionId: String? = null,
    @SerializedName(value = "fPayAmount") val fPayAmount: Float? = null,
    @SerializedName(value = "fConvinienceFee") val fConvinienceFee: Float? = null,
    @SerializedName(value = "fTotalPayAmount") val totalPayAmount: Float? = null,
    @SerializedName(value = "fParkingForTime") val parkingForTime: Float? = null,
    @SerializedName(value = "tiParkingUnitType") val parkingUnitType: Int? = null,
    @SerializedName(value = "iPaymentDatetime") val paymentDatetime: Int? = null,
    @SerializedName(value = "tiPaymentType") val paymentType: Int? = null,
    @SerializedName(value = "tiPaymentStatus") val tiPaymentStatus: Int? = null,
    @SerializedName(value = "tiIsPaidByAdmin") val isPaidByAdmin: Int? = null,
    @SerializedName(value = "cardDetail") val cardDetail: UserCardResponseData? = null,
    @SerializedName(value = "extendDetail") val extendDetail: UserBookingExtendResponseData? = null
) : Parcelable {
    /**
     * Reads values strictly in the order writeToParcel wrote them; if one field is moved or added
     * in only one of the two, every later field is read from the wrong slot.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readValue(Float::class.java.classLoader) as? Float,
        parcel.readValue(Float::class.java.classLoader) as? Float,
        parcel.readValue(Float::class.java.classLoader) as? Float,
        parcel.readValue(Float::class.java.classLoader) as? Float,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readParcelable(UserCardResponseData::class.java.classLoader),
        parcel.readParcelable(UserBookingExtendResponseData::class.java.classLoader)
    )

    /**
     * writeValue stores a type tag before each boxed number, so a null Int or Float survives the
     * round trip.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(iUserBookingPaymentId)
        parcel.writeValue(iUserId)
        parcel.writeValue(iUserBookingId)
        parcel.writeValue(userBookingExtendId)
        parcel.writeValue(iUserCardId)
        parcel.writeString(transactionId)
        parcel.writeValue(fPayAmount)
        parcel.writeValue(fConvinienceFee)
        parcel.writeValue(totalPayAmount)
        parcel.writeValue(parkingForTime)
        parcel.writeValue(parkingUnitType)
        parcel.writeValue(paymentDatetime)
        parcel.writeValue(paymentType)
        parcel.writeValue(tiPaymentStatus)
        parcel.writeValue(isPaidByAdmin)
        // writeParcelable stores the class name before the contents, and a null detail is written
        // as a null marker.
        parcel.writeParcelable(cardDetail, flags)
        parcel.writeParcelable(extendDetail, flags)
    }

    /**
     * Zero means the parcelled contents hold no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds the Creator through this static CREATOR field.
     */
    companion object CREATOR : Parcelable.Creator<UserBookingPaymentResponseData> {
        override fun createFromParcel(parcel: Parcel): UserBookingPaymentResponseData {
            return UserBookingPaymentResponseData(parcel)
        }

        /**
         * Slots start as null; the caller fills them.
         */
        override fun newArray(size: Int): Array<UserBookingPaymentResponseData?> {
            return arrayOfNulls(size)
        }
    }
}
