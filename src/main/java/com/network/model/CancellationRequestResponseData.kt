/*
 * Maps one cancellation request from JSON through the @SerializedName keys, and makes it
 * Parcelable so it can be passed in an Intent or Bundle. A new field must go at the same position
 * in both the Parcel constructor and writeToParcel.
 */
package com.network.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A cancellation request of a booking and the admin's reply. Times are epoch seconds.
 */
data class CancellationRequestResponseData(
    @SerializedName("vCancellationRequestDesc") val cancellationRequestDesc: String? = null,
    @SerializedName("tiRequestStatus") val requestStatus: Int? = null,
    @SerializedName("txReplyText") val replyText: String? = null,
    @SerializedName("iCreatedAt") val createdAt: Int? = null,
    @SerializedName("iReplyAt") val replyAt: Int? = null
) : Parcelable {
    // Reads in the order writeToParcel writes.
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int
    )

    /**
     * Strings go through writeString, which accepts null. Each nullable Int is written by
     * writeValue with a type tag, so a missing status or time reads back as null, not 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(cancellationRequestDesc)
        parcel.writeValue(requestStatus)
        parcel.writeString(replyText)
        parcel.writeValue(createdAt)
        parcel.writeValue(replyAt)
    }

    /**
     * No file descriptors are written, so there are no content flags.
     */
    override fun describeContents(): Int = 0

    /**
     * Naming the companion CREATOR makes Kotlin emit the static CREATOR field that Android looks
     * up; newArray returns an all-null array for the framework to fill.
     */
    companion object CREATOR : Parcelable.Creator<CancellationRequestResponseData> {
        override fun createFromParcel(parcel: Parcel): CancellationRequestResponseData = CancellationRequestResponseData(parcel)
        override fun newArray(size: Int): Array<CancellationRequestResponseData?> = arrayOfNulls(size)
    }
}
