package com.network.model

import com.google.gson.annotations.SerializedName

/**
 * isRead is the only var, so the read flag can be changed in place without a copy. Because it is
 * a constructor property, changing it also changes equals and hashCode.
 */
data class UserNotificationResponseData(
    @SerializedName("iUserNotificationId") val userNotificationId: Int? = null,
    @SerializedName("iUserId") val iUserId: Int? = null,
    @SerializedName("iEntryId") val entryId: Int? = null,
    @SerializedName("iVehicleId") val iVehicleId: Int? = null,
    @SerializedName("iParkingSpotId") val iParkingSpotId: Int? = null,
    @SerializedName("iParkingLotId") val iParkingLotId: Int? = null,
    @SerializedName("iUserBookingId") val iUserBookingId: Int? = null,
    @SerializedName("vNotificationTitle") val notificationTitle: String? = null,
    @SerializedName("vNotificationDesc") val notificationDesc: String? = null,
    @SerializedName("tiNotificationReceiver") val tiNotificationReceiver: Int? = null,
    @SerializedName("tiNotificationType") val notificationType: Int? = null,
    @SerializedName("tiIsRead") var isRead: Int? = null,
    @SerializedName("iCreatedAt") val createdAt: Int? = null
)
