package com.bravolor

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.bravolor.ui.activities.HomeActivity
import com.bravolor.ui.fragments.HomeFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Issue 6: finding parking — map, list, search, filter, spot details, drawer links, badge. */
@RunWith(RobolectricTestRunner::class)
class FindParkingJobsTest {

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    @Test
    fun scratch() {
        TestSupport.signedInUser()
        val app = RuntimeEnvironment.getApplication()
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        settle()
        println("requested " + shadowOf(home).lastRequestedPermission?.requestedPermissions?.toList() + " code " + shadowOf(home).lastRequestedPermission?.requestCode)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        home.onRequestPermissionsResult(shadowOf(home).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 49.2400; longitude = -123.1130 })
        settle()
        val fragment = home.homeFragment
        TestSupport.waitFor { fragment.parkingSpots.isNotEmpty() }
        settle()
        println("markers " + fragment.googleMap.getMarkersForTest().map { it.title })
    }
}
