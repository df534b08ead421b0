/*
 * Sets up the application on process start: points ApiClient at the base_url string resource, then
 * starts Crashlytics through Fabric, Firebase Analytics and AppSetup with a fixed name.
 */
package com.bravolor

import android.support.multidex.MultiDexApplication
import com.base.app.AppSetup
import com.bravolor.user.R
import com.crashlytics.android.Crashlytics
import com.google.firebase.analytics.FirebaseAnalytics
import com.network.ApiClient
import io.fabric.sdk.android.Fabric

class MyBaseApp : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        ApiClient.baseUrl = getString(R.string.base_url)
        Fabric.with(this, Crashlytics())
        FirebaseAnalytics.getInstance(this)
        AppSetup.with(this).setName(".basecode")
    }

}
