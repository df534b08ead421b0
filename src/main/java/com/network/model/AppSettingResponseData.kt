/*
 * Holds app-wide settings that Gson parses from a JSON object whose upper-case keys map onto the
 * camel-case properties through SerializedName. Every property defaults to null, so a key missing
 * from the response leaves that value null instead of failing the parse.
 */
package com.network.model

import com.google.gson.annotations.SerializedName

data class AppSettingResponseData(
    @SerializedName("APP_MAP_DISTANCE_RADIUS")
    val appMapDistanceRadius: Int? = null,
    @SerializedName("FILTER_RANGE_MIN_COST")
    val filterRangeMinCost: Int? = null,
    @SerializedName("FILTER_RANGE_MAX_COST")
    val filterRangeMaxCost: Int? = null,
    @SerializedName("USER_MIN_VEHICLES")
    val userMinVehicles: Int? = null,
    @SerializedName("USER_MAX_VEHICLES")
    val userMaxVehicles: Int? = null,
    @SerializedName("NOTIFICATION_BADGE_COUNT")
    val notificationBadgeCount: Int? = null,
    @SerializedName("APP_SUPPORT_NUMBER")
    val appSupportNumber: String? = null,
    @SerializedName("CONVENIENCE_FEE_PER_TRANSACTION")
    val convenienceFeePerTransaction: String? = null,
    @SerializedName("LEASE_SPACE_URL")
    val leaseSpaceUrl: String? = null
) {
    /**
     * Prints the JSON key names instead of the property names, so logged output lines up with the
     * server payload.
     */
    override fun toString(): String {
        return "AppSettingResponseData(APP_MAP_DISTANCE_RADIUS=$appMapDistanceRadius, FILTER_RANGE_MIN_COST=$filterRangeMinCost, FILTER_RANGE_MAX_COST=$filterRangeMaxCost, USER_MIN_VEHICLES=$userMinVehicles, USER_MAX_VEHICLES=$userMaxVehicles, NOTIFICATION_BADGE_COUNT=$notificationBadgeCount, APP_SUPPORT_NUMBER=$appSupportNumber, CONVENIENCE_FEE_PER_TRANSACTION=$convenienceFeePerTransaction, LEASE_SPACE_URL=$leaseSpaceUrl)"
    }
}
