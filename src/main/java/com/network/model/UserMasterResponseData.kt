package com.network.model

import com.google.gson.annotations.SerializedName

/**
 * The signed-in user, kept as JSON under "user_info". accountStatus is the sign-up step: 1 needs a
 * mobile number, 2 needs a vehicle, 3 is done.
 */
data class UserMasterResponseData(
    @SerializedName("iUserId") val userId: Int? = null,
    @SerializedName("vAuthKey") val authKey: String? = null,
    @SerializedName("vName") val fullName: String? = null,
    @SerializedName("vEmail") val email: String? = null,
    @SerializedName("vISDCode") val isdCode: String = "",
    @SerializedName("vMobileNumber") val mobileNumber: String? = null,
    @SerializedName("tiIsMobileVerified") val mobileVerified: Int? = null,
    @SerializedName("vNewISDCode") val verificationCountryCode: String? = null,
    @SerializedName("vNewMobileNumber") val verificationMobileNumber: String? = null,
    @SerializedName("tiAccountStatus") var accountStatus: Int? = null,
    @SerializedName("tiLoginType") val loginType: Int? = null,
    @SerializedName("iNotificationCount") var notificationCount: Int? = null
)
