/*
 * Callback that reports a new, possibly null, location, or that none is available.
 */
package com.bravolor.location

import android.location.Location

interface LocationCallback {
    fun onNoLocation()
    fun onLocationChanged(mLastLocation: Location?)
}
