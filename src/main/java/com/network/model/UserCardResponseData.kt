/*
 * Holds one saved payment card parsed by Gson and lets it pass between Android components as a
 * Parcelable. writeToParcel writes the nine fields in declaration order, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order, so the two must always
 * change together. The Int fields use writeValue and readValue so that a null survives the round
 * trip.
 */
package com.network.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class UserCardResponseData(
    @SerializedName("iUserCardId")
    val userCardId: Int? = null,
    @SerializedName("iUserId")
    val userId: Int? = null,
    @SerializedName("vCardToken")
    val cardToken: String? = null,
    @SerializedName("vCardHolderName")
    val cardHolderName: String? = null,
    @SerializedName("vCardBrand")
    val cardBrand: String? = null,
    @SerializedName("vCardNo")
    val cardNo: String? = null,
    @SerializedName("iExpiryMonth")
    val expiryMonth: Int? = null,
    @SerializedName("iExpiryYear")
    val expiryYear: Int? = null,
    @SerializedName("tiIsDefault")
    var isDefault: Int? = null

) : Parcelable {
    /**
     * Reads two Ints, then four Strings, then three Ints, which is the exact order writeToParcel
     * writes them. For example, a null userCardId is written as a null marker, readValue returns
     * null, and the cast to Int? keeps it null.
     */
    constructor(source: Parcel) : this(source.readValue(Int::class.java.classLoader) as Int?, source.readValue(Int::class.java.classLoader) as Int?, source.readString(), source.readString(), source.readString(), source.readString(), source.readValue(Int::class.java.classLoader) as Int?, source.readValue(Int::class.java.classLoader) as Int?, source.readValue(Int::class.java.classLoader) as Int?)

    override fun toString(): String {
        return "UserCardResponseData(iUserCardId=$userCardId, iUserId=$userId, vCardToken=$cardToken, vCardHolderName=$cardHolderName, vCardBrand=$cardBrand, vCardNo=$cardNo, iExpiryMonth=$expiryMonth, iExpiryYear=$expiryYear, tiIsDefault=$isDefault)"
    }

    /**
     * Zero means the parcel holds no file descriptors or other special objects.
     */
    override fun describeContents() = 0

    /**
     * with(dest) makes the given Parcel the receiver of every write, and the block's Unit result
     * becomes the return value.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeValue(userCardId)
        writeValue(userId)
        writeString(cardToken)
        writeString(cardHolderName)
        writeString(cardBrand)
        writeString(cardNo)
        writeValue(expiryMonth)
        writeValue(expiryYear)
        writeValue(isDefault)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a plain static field, which is the name Android looks up
         * when it rebuilds the object from a Parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<UserCardResponseData> = object : Parcelable.Creator<UserCardResponseData> {
            override fun createFromParcel(source: Parcel): UserCardResponseData = UserCardResponseData(source)
            override fun newArray(size: Int): Array<UserCardResponseData?> = arrayOfNulls(size)
        }
    }
}
