/*
 * Robolectric tests for the parking-finding screens, each driven against a test backend that
 * TestSupport resets before every test so bookings made elsewhere cannot change which spots are
 * free. Most tests start from home(), which signs a user in, optionally grants fine location,
 * simulates a fixed GPS fix and builds the home activity, then waits for the first spots. Results
 * from screens started for a result are handed back by hand with receiveResult, because separately
 * built activities are not linked. The main looper is paused, so settle() and TestSupport.waitFor
 * are what let posted work and network answers reach the views before each assertion.
 */
package com.bravolor

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import com.bravolor.ui.activities.FilterActivity
import com.bravolor.ui.activities.GallerySlideShowActivity
import com.bravolor.ui.activities.HomeActivity
import com.bravolor.ui.activities.ParkingSpotDetailsActivityNew
import com.bravolor.ui.activities.auth.LoginActivity
import com.bravolor.ui.activities.booking.BookingDurationActivity
import com.bravolor.user.R
import com.bravolor.util.ApiConfig
import com.bravolor.util.PrefsHelper
import com.github.bradaza.rangeseekbar.SeekBarRangedView
import com.google.android.gms.maps.model.LatLng
import com.network.ApiClient
import com.network.api.NotificationApi
import com.network.model.ParkingSpotResponseData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Finding parking — map, list, search, filter, spot details, drawer links and the badge. */
@RunWith(RobolectricTestRunner::class)
class FindParkingJobsTest {
    /**
     * A getter rather than a stored value, so each access reads the application of the test that
     * is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Standing at the Queen Elizabeth Park lot (spot 4). */
    private val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 49.2418; longitude = -123.1126 }

    /**
     * Assigned only inside home(); tests that pause, resume or destroy the screen through it must
     * call home() first or the lateinit access throws.
     */
    private lateinit var homeController: ActivityController<HomeActivity>

    /** Every lot free again: other tests' bookings would change which spots have free slots. */
    @Before
    fun freshBackend() = TestSupport.freshBackend()

    /**
     * Advances the paused main looper's clock by 50 ms and runs every task due in that window,
     * flushing view updates posted after a click or a data change.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    private fun locationManager() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The signed-in home screen with the location known; waits until the first spots have arrived. */
    private fun home(grant: Boolean = true): HomeActivity {
        // Sign-in, permission and location are all set before the activity is built, so the screen
        // sees them during creation; setup() then runs it through create, start, resume and
        // visible.
        TestSupport.signedInUser()
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager()).simulateLocation(here)
        homeController = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = homeController.get()
        // Without the permission no spots are loaded, so waiting here would never end; callers
        // that pass false grant it themselves and wait afterwards.
        if (grant) waitForSpots(home)
        return home
    }

    private fun waitForSpots(home: HomeActivity, count: Int? = null) {
        val refresh = home.homeFragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // Done means the pull-to-refresh spinner has stopped and the list is non-empty; when count
        // is given it must also match exactly, e.g. 10 for the first list page and 11 after the
        // next page.
        TestSupport.waitFor { !refresh.isRefreshing && spots(home).isNotEmpty() && (count == null || spots(home).size == count) }
        settle()
    }

    /**
     * The fragment's list can hold other item kinds, so only ParkingSpotResponseData entries count
     * as spots.
     */
    private fun spots(home: HomeActivity) = home.homeFragment.parkingSpots.filterIsInstance<ParkingSpotResponseData>()

    private fun titles(home: HomeActivity) = spots(home).map { it.vParkingSpotTitle }

    /**
     * The type argument picks the view class at the call site, e.g. view<RadioButton>(…), instead
     * of casting each result.
     */
    private fun <T : View> Activity.view(id: Int): T = findViewById(id)

    private fun RecyclerView.row(n: Int): View {
        // Scrolling first makes the recycler bind the row; an unbound position gives a null view
        // holder and the !! below throws.
        scrollToPosition(n)
        settle()
        return findViewHolderForAdapterPosition(n)!!.itemView
    }

    private fun search(field: EditText, text: String) {
        // Setting text alone starts nothing; the search runs when the field receives the search
        // editor action, as the keyboard's search key would send.
        field.setText(text)
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    @Test
    fun mapShowsNearbySpotsAsMarkersOnceThePermissionIsGranted() {
        val home = home(grant = false)
        // The screen is expected to have asked for exactly fine location, and the recorded request
        // code is reused when answering so the activity matches it to its own request.
        val asked = shadowOf(home).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitForSpots(home)

        val markers = home.homeFragment.googleMap.getMarkersForTest()
        // With no filter, 11 spots are expected around the fixed location; the first marker is the
        // nearest lot and carries the green pin.
        assertEquals(11, markers.size)
        val qep = markers.first()
        assertEquals("Queen Elizabeth Park Lot - Queen Elizabeth Park", qep.title)
        assertEquals(R.drawable.location_pin_green, qep.getIconForTest().getResourceIdForTest())
        // Tapping the info window opens spot details with the spot id in the "data" extra, here 4
        // for the nearest lot.
        home.homeFragment.googleMap.clickInfoWindowForTest(qep)
        val details = shadowOf(home).nextStartedActivity
        assertEquals(ParkingSpotDetailsActivityNew::class.java.name, details.component!!.className)
        assertEquals(4, details.getIntExtra("data", 0))
    }

    @Test
    fun searchThisAreaAsksOnlyForTheVisibleRegion() {
        val home = home()
        val map = home.homeFragment.googleMap
        // Moving the camera away from the user's fix is what makes the search-this-area button
        // appear.
        map.dragCameraForTest(LatLng(49.2460, -123.2500))
        settle()
        val button = home.homeFragment.requireView().findViewById<View>(R.id.btnSearchThisArea)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        // The bounds are read after the click so they are the ones the search used.
        val region = map.projection.visibleRegion.latLngBounds
        // A count of 1 to 10 means fewer than the 11 spots of the unrestricted search, so the
        // request was narrowed to the region.
        TestSupport.waitFor { spots(home).size in 1..10 }
        settle()
        // Every returned spot must lie inside the visible bounds on both axes, and the map must
        // show exactly one marker per spot.
        assertTrue(spots(home).all { it.latitude!! in region.southwest.latitude..region.northeast.latitude
                && it.longitude!! in region.southwest.longitude..region.northeast.longitude })
        assertEquals(spots(home).size, map.getMarkersForTest().size)
    }

    @Test
    fun locationSettingsAnswerReachesTheMap() {
        // GPS is switched off before the screen exists, so once permission is granted the screen
        // sends the user to the location-source settings.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val home = home(grant = false)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Here the result is delivered with request code 34 directly, rather than the code read
        // from the recorded permission request.
        home.onRequestPermissionsResult(34, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val settings = shadowOf(home).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)
        // The provider is switched back on before the settings result arrives, so the screen can
        // get a fix and load the 11 spots.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_OK, null)
        waitForSpots(home)
        assertEquals(11, home.homeFragment.googleMap.getMarkersForTest().size)
    }

    @Test
    fun listShowsNearestFirstAndLoadsTheNextPageOnScrolling() {
        val home = home()
        // Switching to the list loads spots a page at a time: the first page holds 10, and
        // scrolling to the last loaded row, position 9, fetches the next page, bringing the total
        // to 11.
        home.view<View>(R.id.textList).performClick()
        waitForSpots(home, 10)
        assertEquals(View.VISIBLE, home.homeFragment.requireView().findViewById<View>(R.id.llListView).visibility)
        assertEquals("Queen Elizabeth Park Lot", titles(home).first())
        val list = home.homeFragment.requireView().findViewById<RecyclerView>(R.id.rvParkingSpot)
        list.getChildAt(0).performClick()
        val details = shadowOf(home).nextStartedActivity
        assertEquals(4, details.getIntExtra("data", 0))
        // A list tap also passes the user's location as a parcelable extra alongside the spot id.
        assertEquals(here.latitude, details.getParcelableExtra<Location>("location").latitude, 1e-6)
        list.scrollToPosition(9)
        settle()
        waitForSpots(home, 11)
        assertEquals("Hastings Park Lot", titles(home).last())
    }

    @Test
    fun searchByPlaceAndByLotCodeThenClearAndEmptyState() {
        val home = home()
        val root = home.homeFragment.requireView()
        // A place search narrows both the list and the map to the single matching lot; the close
        // icon clears it and restores all 11.
        search(root.findViewById(R.id.editSearch), "Kerrisdale")
        waitForSpots(home, 1)
        assertEquals(listOf("Kerrisdale Garage"), titles(home))
        assertEquals(1, home.homeFragment.googleMap.getMarkersForTest().size)
        root.findViewById<ImageView>(R.id.imgClose).performClick()
        waitForSpots(home, 11)

        // A lot-code search skips the list and opens details for the matching spot, id 2 here,
        // then empties the lot-code field.
        search(root.findViewById(R.id.editSearchLot), "OAK-301")
        TestSupport.waitFor { shadowOf(home).peekNextStartedActivity() != null }
        assertEquals(2, shadowOf(home).nextStartedActivity.getIntExtra("data", 0))
        assertEquals("", root.findViewById<EditText>(R.id.editSearchLot).text.toString())

        // In list mode an unknown lot code is expected to leave the list empty and show the
        // no-data message instead.
        home.view<View>(R.id.textList).performClick()
        waitForSpots(home, 10)
        search(root.findViewById(R.id.editSearchLot), "ZZZ-999")
        TestSupport.waitFor { root.findViewById<View>(R.id.tvNoData).visibility == View.VISIBLE }
        assertEquals("No parking spots found", root.findViewById<TextView>(R.id.tvNoData).text.toString())
    }

    @Test
    fun filterIsKeptSentWithTheSearchShownByTheIconAndCleared() {
        val home = home()
        home.view<View>(R.id.imgMenuFilter).performClick()
        // The filter screen is started for a result with request code 3.
        val open = shadowOf(home).nextStartedActivityForResult
        assertEquals(3, open.requestCode)
        var filter = Robolectric.buildActivity(FilterActivity::class.java, open.intent).setup().get()
        // Applying with nothing chosen is refused with a snackbar, and the filter screen stays
        // open.
        filter.view<View>(R.id.btnApply).performClick()
        settle()
        assertEquals(filter.getString(R.string.lbl_select_atleast_one_filter),
            filter.findViewById<TextView>(android.support.design.R.id.snackbar_text).text.toString())

        filter.view<View>(R.id.cbGated).performClick()
        filter.view<RadioButton>(R.id.rbDaily).performClick()
        // Moving the price bar's upper thumb updates its label at once, so 20f reads "$20".
        filter.view<SeekBarRangedView>(R.id.sbParkingCost).selectedMaxValue = 20f
        assertEquals("$20", filter.view<TextView>(R.id.textMaxValue).text.toString())
        filter.view<View>(R.id.btnApply).performClick()
        // A valid apply finishes the filter screen with RESULT_OK; the home screen only learns of
        // it through the receiveResult call that follows.
        assertTrue(filter.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(filter).resultCode)
        shadowOf(home).receiveResult(open.intent, Activity.RESULT_OK, null)
        // Gated, daily and at most $20 together match two lots, and the filter icon switches to
        // its applied drawable.
        waitForSpots(home, 2)
        assertEquals(setOf("Oakridge Gated Lot", "Kerrisdale Garage"), titles(home).toSet())
        assertEquals(R.drawable.filter_applied, shadowOf(home.view<ImageView>(R.id.imgMenuFilter).drawable).createdFromResId)

        home.view<View>(R.id.imgMenuFilter).performClick()
        val again = shadowOf(home).nextStartedActivityForResult
        filter = Robolectric.buildActivity(FilterActivity::class.java, again.intent).setup().get()
        // Reopening the filter shows the saved choices; the clear menu item also returns
        // RESULT_OK, after which home shows all 11 spots and the plain icon again.
        assertTrue(filter.view<RadioButton>(R.id.rbDaily).isChecked)
        assertEquals(20f, filter.view<SeekBarRangedView>(R.id.sbParkingCost).selectedMaxValue)
        shadowOf(filter).clickMenuItem(R.id.action_clear)
        assertEquals(Activity.RESULT_OK, shadowOf(filter).resultCode)
        shadowOf(home).receiveResult(again.intent, Activity.RESULT_OK, null)
        waitForSpots(home, 11)
        assertEquals(R.drawable.filter, shadowOf(home.view<ImageView>(R.id.imgMenuFilter).drawable).createdFromResId)
    }

    /**
     * Reads back the filter JSON stored under "parking_spot_filter" and parses it with Gson into
     * ParkingSpotFilter.
     */
    private fun savedFilter() = com.google.gson.Gson().fromJson(PrefsHelper.getPrefs(app).getString("parking_spot_filter", null),
        com.bravolor.model.ParkingSpotFilter::class.java)

    @Test
    fun filterStoresThePricesItShows() {
        TestSupport.signedInUser()
        val filter = Robolectric.buildActivity(FilterActivity::class.java).setup().get()
        // Waits until the screen's app-settings load has stored "app_settings" before the price
        // bar is touched.
        TestSupport.waitFor { PrefsHelper.getPrefs(app).contains("app_settings") }
        val bar = filter.view<SeekBarRangedView>(R.id.sbParkingCost)
        // Labels round to the nearest dollar: 12.6 shows "$13" and 499.6 shows "$500". The saved
        // minimum is the shown 13, while the maximum is expected to be saved as null even though
        // "$500" is shown.
        bar.selectedMinValue = 12.6f
        bar.selectedMaxValue = 499.6f
        assertEquals("$13", filter.view<TextView>(R.id.textMinValue).text.toString())
        assertEquals("$500", filter.view<TextView>(R.id.textMaxValue).text.toString())
        filter.view<View>(R.id.btnApply).performClick()
        assertEquals(13, savedFilter().minPrice)
        assertEquals(null, savedFilter().maxPrice)
    }

    @Test
    fun savedFilterShowsAndClearsWithoutAppSettings() {
        TestSupport.signedInUser()
        PrefsHelper.putValue(PrefsHelper.getPrefs(app), "parking_spot_filter",
            com.google.gson.Gson().toJson(com.bravolor.model.ParkingSpotFilter(true, null, null, null, null, arrayListOf(2), 1)))
        fun open() = Robolectric.buildActivity(FilterActivity::class.java).setup().get()

        // The app-settings call is answered with 500 and an empty body; the saved filter must
        // still appear while the server-issue alert is raised.
        TestSupport.server.answerForTest("app-setting", 500, "")
        var filter = open()
        TestSupport.waitFor { filter.view<RadioButton>(R.id.rbDaily).isChecked }
        assertTrue(filter.view<CheckBox>(R.id.cbGated).isChecked)
        assertEquals(filter.getString(R.string.msg_server_issue), TestSupport.lastAlert())

        // A 204 with an empty body is treated the same way as the 500: server-issue alert, saved
        // filter still shown.
        TestSupport.server.answerForTest("app-setting", 204, "")
        filter = open()
        TestSupport.waitFor { filter.view<RadioButton>(R.id.rbDaily).isChecked }
        assertEquals(filter.getString(R.string.msg_server_issue), TestSupport.lastAlert())

        // With no active network the saved choices are checked right after setup, with no wait,
        // and clearing still works: the stored filter loses its cost type and is marked not
        // applied.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        filter = open()
        assertTrue(filter.view<RadioButton>(R.id.rbDaily).isChecked)
        assertTrue(filter.view<CheckBox>(R.id.cbGated).isChecked)
        shadowOf(filter).clickMenuItem(R.id.action_clear)
        assertEquals(Activity.RESULT_OK, shadowOf(filter).resultCode)
        assertEquals(null, savedFilter().costType)
        assertEquals(false, savedFilter().isApplied)
    }

    @Test
    fun spotDetailsWithLotsButNoAvailabilityStillShowTheSpot() {
        TestSupport.signedInUser()
        // Spot 4 is answered with an empty ParkingLots list, so details have a spot but no lot to
        // book.
        TestSupport.server.answerForTest("parking-spot/4", 200, """{"responseCode":200,"responseMessage":"Parking spot fetched",
            "responseData":{"iParkingSpotId":4,"vParkingSpotTitle":"Queen Elizabeth Park Lot","ParkingLots":[]}}""")
        val details = Robolectric.buildActivity(ParkingSpotDetailsActivityNew::class.java,
            Intent(app, ParkingSpotDetailsActivityNew::class.java).putExtra("data", 4)).setup().get()
        TestSupport.waitFor { details.adapter!!.itemCount > 0 }
        // Only one row, the header, is expected, and Book Now starts no activity because no lot
        // can be chosen.
        assertEquals(1, details.adapter!!.itemCount)
        details.view<View>(R.id.btnBookNow).performClick()
        assertEquals(null, shadowOf(details).nextStartedActivity)
    }

    /** Spot details opened from the list row of spot 4 (QEP, nearest). */
    private fun details(): ParkingSpotDetailsActivityNew {
        // Opens spot details the way a user would: list mode, first page, tap the nearest row,
        // then build the details activity from the intent that tap started.
        val home = home()
        home.view<View>(R.id.textList).performClick()
        waitForSpots(home, 10)
        home.homeFragment.requireView().findViewById<RecyclerView>(R.id.rvParkingSpot).getChildAt(0).performClick()
        val details = Robolectric.buildActivity(ParkingSpotDetailsActivityNew::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // Details fill their adapter from the backend, so the helper waits for rows and flushes
        // the looper before returning.
        TestSupport.waitFor { details.adapter!!.itemCount > 0 }
        settle()
        return details
    }

    @Test
    fun spotDetailsShowTheLotsAvailabilityGalleryAndBookNow() {
        val details = details()
        val rows = details.view<RecyclerView>(R.id.rvSpotDetails)
        // Row 0 is the header with the title, area and special instructions; row 1 is the first
        // lot with its vehicle types and rental periods.
        val header = rows.row(0)
        assertEquals("Queen Elizabeth Park Lot - Queen Elizabeth Park", header.findViewById<TextView>(R.id.textTitle).text.toString())
        assertEquals("Pay-by-app lot; show your booking if asked.", header.findViewById<TextView>(R.id.textSpecialInstruction).text.toString())
        assertEquals("Small/Medium", rows.row(1).findViewById<TextView>(R.id.textVehicleType).text.toString())
        assertEquals("Hourly/ Daily", rows.row(1).findViewById<TextView>(R.id.textAvailableFor).text.toString())

        val pager = rows.row(0).findViewById<ViewPager>(R.id.vpParkingSpotImage)
        // Tapping the first image page starts the gallery with the spot's image names as a
        // serializable list.
        pager.getChildAt(0).performClick()
        val galleryIntent = shadowOf(details).nextStartedActivity
        assertEquals(listOf("spot-green.png", "spot-blue.png"), galleryIntent.getSerializableExtra("vehicle_images"))
        val gallery = Robolectric.buildActivity(GallerySlideShowActivity::class.java, galleryIntent).setup().get()
        // The counter reads "index of total" and follows the pager; the first page's progress bar
        // must disappear once its image has loaded.
        assertEquals("1 of 2", gallery.view<TextView>(R.id.tvCount).text.toString())
        val page = gallery.view<ViewPager>(R.id.viewpager).getChildAt(0)
        TestSupport.waitFor { page.findViewById<View>(R.id.pbProgress).visibility == View.GONE }
        assertTrue(page.findViewById<ImageView>(R.id.ivPhoto).drawable != null)
        gallery.view<ViewPager>(R.id.viewpager).currentItem = 1
        assertEquals("2 of 2", gallery.view<TextView>(R.id.tvCount).text.toString())

        // Choosing row 2 then Book Now is expected to pass position 1, one less than the adapter
        // position because row 0 is the header, together with vehicle data 2 and the spot itself.
        rows.row(2).performClick()
        settle()
        details.view<View>(R.id.btnBookNow).performClick()
        val book = shadowOf(details).nextStartedActivity
        assertEquals(BookingDurationActivity::class.java.name, book.component!!.className)
        assertEquals("booking_add", book.getStringExtra("from_screen"))
        assertEquals(1, book.getIntExtra("position", -1))
        assertEquals(2, book.getSerializableExtra("vehicle_data"))
        assertEquals(4, book.getParcelableExtra<ParkingSpotResponseData>("data").parkingSpotId)
    }

    @Test
    fun directionsHandOnToTheMapsAppOrSayItIsMissing() {
        val details = details()
        // No app can handle the navigation intent yet, so the screen shows the install-maps
        // snackbar instead of starting anything.
        details.view<View>(R.id.btnViewOnMap).performClick()
        settle()
        assertEquals(details.getString(R.string.msg_install_google_map),
            details.findViewById<TextView>(android.support.design.R.id.snackbar_text).text.toString())

        // Once the package manager can resolve a navigation intent to the maps package, the same
        // button starts it with the user's coordinates and that package set.
        val navigate = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=49.2418,-123.1126")).setPackage("com.google.android.apps.maps")
        shadowOf(app.packageManager).addResolveInfoForIntent(navigate, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.google.android.apps.maps"; name = "Maps" }
        })
        details.view<View>(R.id.btnViewOnMap).performClick()
        val started = shadowOf(details).nextStartedActivity
        assertEquals(navigate.data, started.data)
        assertEquals("com.google.android.apps.maps", started.`package`)
    }

    @Test
    fun drawerCallsSupportAndLeasesMySpaceAsDoesTheLoginLink() {
        val home = home()
        // The drawer's support entry opens the dialer with the support number, and the lease entry
        // opens the lease page.
        home.view<View>(R.id.llCallSupport).performClick()
        val dial = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+16045550199", dial.dataString)
        home.view<View>(R.id.llLeaseMySpace).performClick()
        assertEquals("https://example.com/lease-my-space", shadowOf(home).nextStartedActivity.dataString)

        val prefs = PrefsHelper.getPrefs(app)
        // Removing "app_settings" makes the login screen load the settings itself, and the wait
        // ensures the lease link has its target before it is tapped.
        PrefsHelper.putValue(prefs, "app_settings", null)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        TestSupport.waitFor { prefs.contains("app_settings") }
        login.view<View>(R.id.textLeaseCar).performClick()
        val lease = shadowOf(login).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, lease.action)
        assertEquals("https://example.com/lease-my-space", lease.dataString)
    }

    @Test
    fun badgeShowsTheUnreadCountFromAppSettings() {
        val home = home()
        val badge = home.view<TextView>(R.id.textNotificationCount)
        // The badge starts at one unread notification, as reported by the app settings.
        assertEquals(View.VISIBLE, badge.visibility)
        assertEquals("1", badge.text.toString())

        val auth = PrefsHelper.getPrefs(app).getString("auth_key", "")!!
        val notes = ApiClient().createService(NotificationApi::class.java)
        // Fetches the first notification page with the stored auth key and joins the ids with
        // commas, the form markNotificationsRead takes.
        val ids = notes.getNotifications(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, auth, 0).execute().body()!!
            .responseData!!.data!!.joinToString(",") { it.userNotificationId.toString() }
        notes.markNotificationsRead(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, auth, ids).execute()
        // Pausing and resuming makes the screen read the settings again; with nothing unread the
        // badge is hidden.
        homeController.pause().resume()
        TestSupport.waitFor { badge.visibility == View.GONE }
    }

    @Test
    fun searchesBeforeTheFirstFixWaitForIt() {
        val home = home(grant = false)
        val root = home.homeFragment.requireView()
        // Before the first fix, the current-location button, search-this-area and a place search
        // are all pressed; after permission arrives only the place search's single result is
        // expected.
        root.findViewById<View>(R.id.fabCurrentLocation).performClick()
        root.findViewById<View>(R.id.btnSearchThisArea).performClick()
        search(root.findViewById(R.id.editSearch), "Kerrisdale")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        home.onRequestPermissionsResult(34, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitForSpots(home, 1)
        assertEquals(listOf("Kerrisdale Garage"), titles(home))
    }

    @Test
    fun aLoadThatCannotBeMadeOrAnsweredStopsTheSpinnerAndSaysWhy() {
        val home = home()
        val network = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // The active network is kept so it can be restored after the offline case.
        val online = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        network.setActiveNetworkInfo(null)
        val refresh = home.homeFragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // A pull while offline must stop the spinner at once and show the no-internet alert,
        // without any request.
        TestSupport.pull(refresh)
        settle()
        assertFalse(refresh.isRefreshing)
        assertEquals(app.getString(R.string.default_internet_message), TestSupport.lastAlert())

        network.setActiveNetworkInfo(online)
        try {
            // An empty 204 for the spot filter call must also stop the spinner, this time with the
            // server-issue alert; the finally block resets the backend even when an assertion
            // fails.
            TestSupport.server.answerForTest("parking-spot/filter", 204, "")
            TestSupport.pull(refresh)
            TestSupport.waitFor { TestSupport.lastAlert() == app.getString(R.string.msg_server_issue) }
            assertFalse(refresh.isRefreshing)
        } finally {
            TestSupport.freshBackend()
        }
    }

    @Test
    fun leavingHomeWhileSpotsLoadDropsTheAnswer() {
        val home = home()
        // The search is sent and the user leaves for the profile before it answers; running 1.5 s
        // lets the answer arrive, and home must still not be finishing.
        search(home.homeFragment.requireView().findViewById(R.id.editSearch), "Kerrisdale")
        home.view<View>(R.id.llProfile).performClick()
        home.supportFragmentManager.executePendingTransactions()
        TestSupport.runFor(1500)
        assertFalse(home.isFinishing)
    }

    @Test
    fun declinedLocationSettingsStayDeclinedAndUpdatesEndWithTheScreen() {
        val home = home()
        // GPS is turned off after the screen is running, so the next resume sends the user to
        // location settings.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        homeController.pause().resume()
        val settings = shadowOf(home).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)
        // After the user cancels settings, a later resume must not ask again.
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        homeController.pause().resume()
        assertNull(shadowOf(home).nextStartedActivityForResult)
        // Destroying the screen must leave no GPS update listener registered.
        homeController.pause().stop().destroy()
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
    }
}
