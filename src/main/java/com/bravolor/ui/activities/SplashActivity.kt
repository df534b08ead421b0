package com.bravolor.ui.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Window
import android.view.WindowManager
import com.bravolor.ui.activities.auth.LoginActivity
import com.bravolor.ui.base.BaseActivity
import com.bravolor.user.R
import com.network.model.UserMasterResponseData

class SplashActivity : BaseActivity() {
    private var wasStopped = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_splash)
        // Routing runs once after a 1.5 s delay. If the activity stops first, onStart runs it
        // again on return.
        Handler().postDelayed({ checkSavedUser() }, 1500L)
    }

    private fun checkSavedUser() {
        // Nothing is launched while stopped, so no screen opens from the background.
        // Once routed (by onStart on return), the still-pending delayed call finds it finishing.
        if (wasStopped || isFinishing) return  // activity was not in foreground
        val userData = getObjectPref("user_info", UserMasterResponseData::class.java)
        if (userData != null) {
            routeByAccountStatus(userData)
        } else {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    private fun routeByAccountStatus(userData: UserMasterResponseData?) {
        // Only accountStatus 3 goes to HomeActivity. Any other stored user is sent to login.
        if (userData != null && userData.accountStatus == 3) {
            startActivity(Intent(this, HomeActivity::class.java))
            // finishAffinity clears the task, so back does not return to the splash.
            finishAffinity()
        } else {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        if (wasStopped) {
            wasStopped = false
            checkSavedUser()
        }
    }

    override fun onStop() {
        super.onStop()
        wasStopped = true
    }
}
