package com.network.model

import com.google.gson.annotations.SerializedName

/**
 * tiIsRead is the only var, so the read flag can be changed in place without a copy. Because it is
 * a constructor property, changing it also changes equals and hashCode.
 */
data class UserNotificationResponseData(
    @SerializedName("iUserNotificationId") val iUserNotificationId: Int? = null,
    @SerializedName("iUserId") val iUserId: Int? = null,
    @SerializedName("iEntryId") val iEntryId: Int? = null,
    @SerializedName("iVehicleId") val iVehicleId: Int? = null,
    @SerializedName("iParkingSpotId") val iParkingSpotId: Int? = null,
    @SerializedName("iParkingLotId") val iParkingLotId: Int? = null,
    @SerializedName("iUserBookingId") val iUserBookingId: Int? = null,
    @SerializedName("vNotificationTitle") val vNotificationTitle: String? = null,
    @SerializedName("vNotificationDesc") val vNotificationDesc: String? = null,
    @SerializedName("tiNotificationReceiver") val tiNotificationReceiver: Int? = null,
    @SerializedName("tiNotificationType") val tiNotificationType: Int? = null,
    @SerializedName("tiIsRead") var tiIsRead: Int? = null,
    @SerializedName("iCreatedAt") val iCreatedAt: Int? = null
)
