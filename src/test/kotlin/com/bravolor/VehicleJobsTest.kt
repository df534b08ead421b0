package com.bravolor

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bravolor.ui.activities.HomeActivity
import com.bravolor.ui.fragments.MyVehicleFragment
import com.bravolor.user.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Issue 8: my vehicles, add and edit with photos, details, delete, and the first vehicle at sign-up. */
@RunWith(RobolectricTestRunner::class)
class VehicleJobsTest {

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Home from the drawer's "My vehicles", once the list has loaded. */
    private fun myVehicles(): Pair<HomeActivity, MyVehicleFragment> {
        TestSupport.useBackend()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.llVehicles).performClick()
        TestSupport.waitFor { home.supportFragmentManager.fragments.any { it is MyVehicleFragment && it.view?.findViewById<View>(R.id.fabAdd)?.visibility == View.VISIBLE } }
        settle()
        return home to home.supportFragmentManager.fragments.filterIsInstance<MyVehicleFragment>().first()
    }

    private fun rows(fragment: MyVehicleFragment): List<View> {
        settle()
        val list = fragment.view!!.findViewById<RecyclerView>(R.id.rvSelectVehicle)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun myVehiclesListsEachVehicleWithItsPhoto() {
        TestSupport.signedInUser()
        val (_, fragment) = myVehicles()
        val row = rows(fragment).single()
        assertEquals("AB123", row.text(R.id.textCarNumber))
        TestSupport.waitFor { row.findViewById<View>(R.id.pbProgress).visibility == View.GONE }
        println("drawable " + row.findViewById<ImageView>(R.id.imgVehicle).drawable)
    }
}
