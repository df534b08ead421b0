/*
 * Shows the active-booking screen: onCreate inflates its layout, then setupToolbar sets the
 * toolbar title from a string resource through the inherited setUpToolbar.
 */
package com.bravolor.ui.activities

import android.os.Bundle
import com.bravolor.ui.base.BaseActivity
import com.bravolor.user.R

class ActiveBookingActivity : BaseActivity() {

    private fun setupToolbar() {
        setUpToolbar(getString(R.string.lbl_active_booking))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_active_booking)
        setupToolbar()
    }
}
