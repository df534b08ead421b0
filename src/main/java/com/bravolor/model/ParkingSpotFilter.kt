/*
 * Holds the parking-spot search filter and is Serializable so it can be passed in a Bundle or
 * Intent. reset clears every criterion, and matches reports whether the filter amounts to nothing
 * more than the given price range.
 */
package com.bravolor.model

import com.network.model.AppSettingResponseData
import java.io.Serializable

data class ParkingSpotFilter(
    var isApplied: Boolean,
    var minPrice: Int?,
    var maxPrice: Int?,
    var vehicleTypeIds: ArrayList<Int>?,
    var bookStatus: ArrayList<Int>?,
    var parkingType: ArrayList<Int>?,
    var costType: Int?
) : Serializable {

    fun reset(appSettingsData: AppSettingResponseData) {
        isApplied = false
        vehicleTypeIds = null
        bookStatus = null
        parkingType = null
        costType = null
        minPrice = null
        maxPrice = null
    }

    // True when the price range matches and no other filter is set.
    fun matches(minPrice: Int?, maxPrice: Int?): Boolean {
        return matchesPrice(minPrice, maxPrice) &&
                !((vehicleTypeIds != null && vehicleTypeIds!!.size > 0)
                        || (bookStatus != null && bookStatus!!.size > 0)
                        || (parkingType != null && parkingType!!.size > 0)
                        || costType != null)
    }

    private fun matchesPrice(minPrice: Int?, maxPrice: Int?): Boolean {
        // A filter with no price bound set matches any prices; otherwise both bounds must be
        // equal. For example, a stored range of 10 to 50 matches (10, 50) but not (10, null).
        return (this.minPrice == null && this.maxPrice == null)
                || (this.minPrice == minPrice && this.maxPrice == maxPrice)
    }
}
