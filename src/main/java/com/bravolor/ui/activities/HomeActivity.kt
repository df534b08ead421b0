/*
 * Runs the main signed-in screen. It is a drawer-navigation shell that swaps pages into one
 * container and shows either the home header (map/list tabs, filter and notification icons) or a
 * plain title bar. onCreate calls setupViews once, which shows a HomeFragment and makes this
 * activity the click listener for every drawer row and header control; onClick then picks a branch
 * by matching the clicked view against each looked-up view. The shared state is homeFragment,
 * mapSelected and the preference entries "user_info", "app_settings", "auth_key" and
 * "parking_spot_filter", which onResume refreshes from the settings API and the header reads back.
 */
package com.bravolor.ui.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bravolor.ui.activities.auth.LoginActivity
import com.bravolor.ui.base.BaseActivity
import com.bravolor.ui.base.BaseFragment
import com.bravolor.ui.fragments.ContactUsFragment
import com.bravolor.ui.fragments.HelpFragment
import com.bravolor.ui.fragments.HomeFragment
import com.bravolor.ui.fragments.MyBookingFragment
import com.bravolor.ui.fragments.MyProfileFragment
import com.bravolor.ui.fragments.MyVehicleFragment
import com.bravolor.ui.fragments.SettingsFragment
import com.bravolor.ui.fragments.StaticPageFragment
import com.bravolor.user.R
import com.bravolor.model.ParkingSpotFilter
import com.bravolor.util.ApiConfig
import com.bravolor.util.AppUtils
import com.bravolor.util.PrefsHelper
import com.network.ApiClient
import com.network.api.AppSettingApi
import com.network.api.UserApi
import com.network.model.AppSettingResponse
import com.network.model.AppSettingResponseData
import com.network.model.ContactResponse
import com.network.model.UserMasterResponseData

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements View.OnClickListener, so the single onClick below handles every view registered in
 * setupViews.
 */
class HomeActivity : BaseActivity(), View.OnClickListener {

    /**
     * Built in setupViews with its drawer indicator turned off, so the drawer opens from the
     * imgNavigationDrawer click or the home options item, not from the toggle's own icon.
     */
    lateinit var drawerToggle: ActionBarDrawerToggle
    /**
     * Only showFragment writes this; showFragmentWithTitle leaves it unchanged, so after moving to
     * a drawer page it still holds "fragment_home".
     */
    private var currentFragmentTag: String? = null
    /**
     * True means the map tab is chosen. updateTabColors and HomeFragment.setMapViewMode read it,
     * and choosing Home from the drawer resets it to true.
     */
    private var mapSelected = true
    /**
     * Assigned in setupViews before any listener is registered. Choosing Home replaces it with a
     * new instance, so forwarded results and permission answers reach the fragment currently
     * shown.
     */
    lateinit var homeFragment:HomeFragment

    /**
     * Replaces whatever is in R.id.container. The commit is asynchronous, so the fragment is not
     * yet added when this returns, which is why applyViewMode checks isAdded.
     */
    private fun showFragment(fr: BaseFragment, tag: String) {
        currentFragmentTag = tag
        supportFragmentManager.beginTransaction().replace(R.id.container, fr).commit()
    }

    /**
     * Swaps between the home header with its action row and the plain title. The badge is read
     * from the cached "user_info": a count of 3 shows "3", while 0 or null hides the badge.
     */
    private fun setHeaderVisible(isShowHeader: Boolean) {
        if (isShowHeader) {
            val userInfo =
                getObjectPref("user_info", UserMasterResponseData::class.java)
            if (userInfo.notificationCount != null && userInfo.notificationCount !=0 ) {
                findViewById<TextView>(R.id.textNotificationCount).text = "" + userInfo.notificationCount!!
                findViewById<TextView>(R.id.textNotificationCount).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.textNotificationCount).visibility = View.GONE
            }
            findViewById<LinearLayout>(R.id.llHomeHeader).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llHomeAction).visibility = View.VISIBLE
            findViewById<TextView>(R.id.textTitle).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.llHomeHeader).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llHomeAction).visibility = View.GONE
            findViewById<TextView>(R.id.textTitle).visibility = View.VISIBLE
        }
    }

    /**
     * Used for every drawer page except Home: it hides the home header, sets the title text and
     * closes the drawer after queuing the fragment swap.
     */
    private fun showFragmentWithTitle(isShowHeader: Boolean, title: String, fr: BaseFragment) {
        setHeaderVisible(isShowHeader)
        supportFragmentManager.beginTransaction().replace(R.id.container, fr).commit()
        findViewById<TextView>(R.id.textTitle).text = title
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        setupViews()
    }

    /**
     * Must run before any click can arrive, because the listeners registered here all lead to
     * onClick, which relies on homeFragment and drawer_layout.
     */
    private fun setupViews() {
        resetToolbar()

        drawerToggle = ActionBarDrawerToggle(
            this,
            findViewById<DrawerLayout>(R.id.drawer_layout),
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        // With the indicator off, the toggle draws no hamburger icon; imgNavigationDrawer provides
        // the control instead.
        drawerToggle.isDrawerIndicatorEnabled = false


        homeFragment = HomeFragment()
        showFragment(homeFragment, "fragment_home")

        // Shows at startup whether a saved filter is already applied.
        updateFilterIcon()

        // On API 21 and later the drawer's navigation column gets 25 dp of top padding, converted
        // to pixels by AppUtils.dpToPx.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            findViewById<LinearLayout>(R.id.llNavigation).setPadding(
                0, AppUtils.dpToPx(25), 0, 0
            )
        }

        findViewById<LinearLayout>(R.id.llHome).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llProfile).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llVehicles).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llBookings).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llHomeHeader).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llSettings).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llFaq).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llHelp).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llContactUs).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llCallSupport).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llLeaseMySpace).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llLogout).setOnClickListener(this)
        // These four lookups use safe calls, so if a view is absent from this layout no listener
        // is set and no exception is thrown.
        findViewById<TextView>(R.id.txtForgotPass)?.setOnClickListener(this)
        findViewById<TextView>(R.id.txtSignUp)?.setOnClickListener(this)
        findViewById<TextView>(R.id.textMap)?.setOnClickListener(this)
        findViewById<TextView>(R.id.textList)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.imgNavigationDrawer).setOnClickListener(this)
        findViewById<ImageView>(R.id.imgMenuFilter).setOnClickListener(this)
        findViewById<ImageView>(R.id.imgMenuNotification).setOnClickListener(this)
    }

    /**
     * Reads the support number from the cached "app_settings" and opens the dialer with a tel:
     * URI. ACTION_DIAL only fills in the number; the user still presses call, so no call
     * permission is needed.
     */
    private fun callSupport() {
        val supportNumber = getObjectPref(
            "app_settings",
            AppSettingResponseData::class.java
        ).appSupportNumber

        val callIntent = Intent(Intent.ACTION_DIAL)
        callIntent.data = Uri.parse("tel:$supportNumber")
        startActivity(callIntent)
    }

    private fun hideKeyboard() {
        AppUtils.hideKeyboard(this)
    }

    /**
     * Acts only once homeFragment is attached. If a tab is tapped before the commit completes,
     * mapSelected still changes, but the tab colours and the fragment's mode stay as they were
     * until the next tap.
     */
    private fun applyViewMode() {


        if(homeFragment.isAdded)
        {
            updateTabColors()
            homeFragment.setMapViewMode(mapSelected)
        }
    }

    /**
     * The chosen tab gets the tab_selected background with accent text, and the other gets
     * tab_normal with white text.
     */
    private fun updateTabColors() {
        if (mapSelected) {
            findViewById<TextView>(R.id.textMap).setBackgroundResource(R.drawable.tab_selected)
            findViewById<TextView>(R.id.textMap).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.colorAccent
                )
            )


            findViewById<TextView>(R.id.textList).setBackgroundResource(R.drawable.tab_normal)
            findViewById<TextView>(R.id.textList).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.colorWhite
                )
            )
        } else {
            findViewById<TextView>(R.id.textMap).setBackgroundResource(R.drawable.tab_normal)
            findViewById<TextView>(R.id.textMap).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.colorWhite
                )
            )

            findViewById<TextView>(R.id.textList).setBackgroundResource(R.drawable.tab_selected)
            findViewById<TextView>(R.id.textList).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.colorAccent
                )
            )
        }
    }

    /**
     * Sends the sign-out request and returns at once. The auth key is read here, synchronously,
     * which is why onClick must call this before clearing "auth_key" from prefs.
     */
    private fun callLogoutApi() {
        // When offline, no request is sent; the local logout in onClick still goes ahead.
        if (!AppUtils.isInternetConnected(this, true)) {
            return
        }

        val api = ApiClient().createService(UserApi::class.java)

        // Falls back to an empty string when no key is stored.
        val authKey = prefs.getString("auth_key", "") as String

        api.signOut(
            ApiConfig.nonce,
            ApiConfig.timestamp,
            ApiConfig.token,
            authKey
        ).enqueue(object : Callback<ContactResponse> {

            // The response is ignored; the local session is already cleared by onClick regardless
            // of the outcome.
            override fun onResponse(
                call: Call<ContactResponse>?,
                response: Response<ContactResponse>?
            ) {

            }

            override fun onFailure(
                call: Call<ContactResponse>?,
                t: Throwable?
            ) {
                // onClick calls finish() right after enqueuing, so the activity is normally
                // finishing when this arrives, and the log line is then skipped.
                if (isFinishing) {
                    return
                }
                Log.e("Error", "onFailure" + t?.message)
            }
        })
    }

    /**
     * Called from every onResume. It caches the app settings and copies the server's notification
     * badge count into "user_info" and onto the header badge.
     */
    private fun fetchUserSettings() {
        if (!AppUtils.isInternetConnected(this, true)) {
            return
        }

        val api = ApiClient().createService(AppSettingApi::class.java)

        val authKey = prefs.getString("auth_key", "") as String

        api.getAppSettings(
            ApiConfig.nonce,
            ApiConfig.timestamp,
            ApiConfig.token,
            authKey
        ).enqueue(object : Callback<AppSettingResponse> {

            override fun onResponse(
                call: Call<AppSettingResponse>?,
                response: Response<AppSettingResponse>?
            ) {
                // Stops a callback that arrives after the activity has begun finishing from
                // touching its views or prefs.
                if (isFinishing) {
                    return
                }
                // A non-2xx HTTP status falls through with no action; only the body's responseCode
                // decides between success and handleError.
                if (response!!.isSuccessful) {
                    val apiResponse = response.body()
                    // A body code of 200 marks success. Any other code, including a missing body
                    // (null), goes to BaseActivity.handleError with the server message.
                    if (apiResponse?.responseCode == 200) {
                        if (apiResponse.responseData != null) {
                            // Stored settings are later read by callSupport and by the
                            // lease-my-space branch, which acts only when this key exists.
                            savePref("app_settings", apiResponse.responseData)

                            val userInfo =
                                getObjectPref(
                                    "user_info",
                                    UserMasterResponseData::class.java
                                )
                            // Saving the count into "user_info" lets setHeaderVisible show the
                            // same badge when the user returns to Home.
                            userInfo.notificationCount = apiResponse.responseData.notificationBadgeCount
                            savePref("user_info", userInfo)
                            // Uses the same rule as setHeaderVisible: only a non-null, non-zero
                            // count makes the badge visible.
                            if (userInfo.notificationCount != null && userInfo.notificationCount != (0)) {
                                findViewById<TextView>(R.id.textNotificationCount).text =
                                        "" + userInfo.notificationCount!!
                                findViewById<TextView>(R.id.textNotificationCount).visibility =
                                    View.VISIBLE
                            } else {
                                findViewById<TextView>(R.id.textNotificationCount).visibility =
                                    View.GONE
                            }
                        }
                    } else {
                        handleError(apiResponse?.responseCode, apiResponse?.responseMessage)
                    }
                }
            }
            override fun onFailure(
                call: Call<AppSettingResponse>?,
                t: Throwable?
            ) {
                if (isFinishing) {
                    return
                }
                Log.e("Error", "onFailure" + t?.message)
            }
        })
    }

    /**
     * Public, so other code can refresh the icon after changing the filter. No saved filter (null)
     * or a filter that is not applied gives the plain icon.
     */
    fun updateFilterIcon()
    {
        val filter= getObjectPref("parking_spot_filter", ParkingSpotFilter::class.java)
        if(filter!=null && filter.isApplied)
        { findViewById<ImageView>(R.id.imgMenuFilter).setImageResource(R.drawable.filter_applied)}
        else
        { findViewById<ImageView>(R.id.imgMenuFilter).setImageResource(R.drawable.filter)}
    }

    /**
     * Every result is forwarded to homeFragment whatever its request code. Request code 3 with
     * RESULT_OK comes from the filter screen started in onClick.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The location-settings resolution (201) is started on this activity for HomeFragment.
        homeFragment.onActivityResult(requestCode, resultCode, data)
        // The fragment reloads the filter before the icon is refreshed, so both reflect the newly
        // saved filter.
        if (resultCode == Activity.RESULT_OK && requestCode == 3) {
            homeFragment.reloadFilter()
            updateFilterIcon()
        }
    }

    // LocationFragment asks for the location permission on this activity; its answer goes on to HomeFragment.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        homeFragment.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * An open drawer is closed first, so Back only leaves the activity when the drawer is shut.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(
                Gravity.START
            )
        ) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Every click first hides the keyboard. The when compares v with each looked-up view by
     * reference equality, and the first match wins; a registered view with no branch does nothing
     * beyond hiding the keyboard.
     */
    override fun onClick(v: View) {
        hideKeyboard()
        when (v) {
            // Returning Home always builds a fresh HomeFragment in map mode with the header
            // restored, instead of reusing the earlier instance.
            findViewById<LinearLayout>(R.id.llHome) -> {
                mapSelected=true
                updateTabColors()
                setHeaderVisible(true)
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
                homeFragment = HomeFragment()
                showFragment(homeFragment, "fragment_home")
                updateFilterIcon()
            }
            findViewById<LinearLayout>(R.id.llProfile) -> {
                showFragmentWithTitle(
                    false,
                    getString(R.string.lbl_my_profile),
                    MyProfileFragment()
                )
            }
            findViewById<LinearLayout>(R.id.llVehicles) -> {
                showFragmentWithTitle(
                    false,
                    getString(R.string.lbl_my_vehicles),
                    MyVehicleFragment()
                )
            }
           findViewById<LinearLayout>(R.id.llBookings) -> {
               showFragmentWithTitle(
                   false,
                   getString(R.string.lbl_my_bookings),
                   MyBookingFragment()
               )
           }
            findViewById<LinearLayout>(R.id.llSettings) -> {
                showFragmentWithTitle(
                    false,
                    getString(R.string.action_settings),
                    SettingsFragment()
                )
            }
            // StaticPageFragment receives its "title" and "page_type" through arguments, with
            // "faq" as the page type.
            findViewById<LinearLayout>(R.id.llFaq) -> {
                val bundle = Bundle()
                bundle.putString("title", getString(R.string.lbl_faq))
                bundle.putString("page_type", "faq")
                val static = StaticPageFragment()
                static.arguments = bundle
                showFragmentWithTitle(false, getString(R.string.lbl_faq), static)
            }
            findViewById<LinearLayout>(R.id.llHelp) -> {
                showFragmentWithTitle(
                    false,
                    getString(R.string.lbl_help),
                    HelpFragment()
                )
            }
            findViewById<LinearLayout>(R.id.llContactUs) -> {
                showFragmentWithTitle(
                    false,
                    getString(R.string.lbl_contact_us),
                    ContactUsFragment()
                )
            }
            findViewById<LinearLayout>(R.id.llCallSupport) -> {
                callSupport()
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
            }
            // Does nothing until fetchUserSettings has cached the settings at least once;
            // otherwise it opens leaseSpaceUrl with ACTION_VIEW.
            findViewById<LinearLayout>(R.id.llLeaseMySpace) -> {
                if (prefs.contains("app_settings")) {
                    val appData = getObjectPref(
                        "app_settings",
                        AppSettingResponseData::class.java
                    )

                    val browserIntent =
                        Intent(Intent.ACTION_VIEW, Uri.parse(appData.leaseSpaceUrl))
                    startActivity(browserIntent)
                }
            }
            // The order matters: callLogoutApi reads "auth_key" before the three keys are cleared,
            // and then this screen is finished and LoginActivity started.
            findViewById<LinearLayout>(R.id.llLogout) -> {
                callLogoutApi()
                PrefsHelper.putValue(prefs, "user_info", null)
                PrefsHelper.putValue(prefs, "user_id", null)
                PrefsHelper.putValue(prefs, "auth_key", null)

                finish()
                startActivity(Intent(this, LoginActivity::class.java))
            }
            findViewById<ImageView>(R.id.imgMenuFilter) -> {
                val intent = Intent(this, FilterActivity::class.java)

                // Request code 3 is what onActivityResult checks before reloading the filter.
                startActivityForResult(intent, 3)
            }
            findViewById<ImageView>(R.id.imgMenuNotification) -> {
                val intent = Intent(this, NotificationsActivity::class.java)
                startActivity(intent)
            }
            // Both tabs set mapSelected first; applyViewMode then applies it only if homeFragment
            // is attached.
            findViewById<TextView>(R.id.textMap) ->
            {

                mapSelected = true
                applyViewMode()
            }

            findViewById<TextView>(R.id.textList) ->{
                mapSelected = false
                applyViewMode()
            }
            // Toggles the drawer: closes it if open, otherwise opens it from the start edge.
            findViewById<ImageView>(R.id.imgNavigationDrawer) ->{

                Log.e("imgNavigationDrawer","imgNavigationDrawer")
                if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(
                        Gravity.START
                    )
                ) {
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                } else {
                    findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.START)
                }
            }
        }
    }

    /**
     * Returns true for any item, so every menu selection counts as handled; only android.R.id.home
     * has an effect.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.START)
                AppUtils.hideKeyboard(this)
            }
        }
        return true
    }

    /**
     * Refreshes settings on each return to this screen, for example after the notifications or
     * filter screens, so the badge stays current.
     */
    override fun onResume() {
        super.onResume()
        fetchUserSettings()
    }
}
