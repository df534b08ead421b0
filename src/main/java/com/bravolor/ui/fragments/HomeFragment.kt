/*
 * Shows parking spots either as markers on a Google map or as a paged list, loaded from the
 * filterParkingSpots API around the device's current location. The first location fix in
 * onLocationChanged centres the camera and starts the first load. After that, searches,
 * pull-to-refresh, filter reloads and the "search this area" button go through resetPaging into
 * the EndlessScrollHelper, whose onLoadMore listener calls fetchParkingSpots. Each request is
 * built from the search text and type, the saved ParkingSpotFilter and, after a user drag, the
 * corners of a captured visible region. Results land in the shared parkingSpots list, which backs
 * both the RecyclerView adapter and the map markers, while camera listeners decide when the
 * search-area button shows and whether markers re-fit the camera.
 */
package com.bravolor.ui.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.AppCompatSeekBar
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.bravolor.data.callback.ItemActionListener
import com.bravolor.location.LocationCallback
import com.bravolor.pagination.EndlessScrollHelper
import com.bravolor.model.ParkingSpotFilter
import com.bravolor.ui.activities.ParkingSpotDetailsActivityNew
import com.bravolor.ui.adapter.MarkerInfoAdapter
import com.bravolor.ui.adapter.ParkingSpotAdapter
import com.bravolor.ui.base.LocationFragment
import com.bravolor.util.AppUtils
import com.bravolor.util.ApiConfig
import com.bravolor.util.SearchHelper
import com.bravolor.user.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.VisibleRegion
import com.network.ApiClient
import com.network.api.ParkingSpotApi
import com.network.model.ParkingSpotPaginationResponse
import com.network.model.ParkingSpotResponseData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeFragment : LocationFragment(), View.OnClickListener, LocationCallback,
    ItemActionListener<ParkingSpotResponseData>, OnMapReadyCallback {
    /**
     * Created in setupViews over the same parkingSpots list. Its currentPage and firstPage decide
     * whether a response replaces or appends results, and retryLoad is called on the no-location
     * or no-network exit and on failed or rejected responses.
     */
    lateinit var loadMoreHelper: EndlessScrollHelper
    lateinit var searchHelper: SearchHelper
    lateinit var searchLotHelper: SearchHelper
    lateinit var googleMap: GoogleMap
    /**
     * Last reason passed to onCameraMoveStarted; it stays 0 until the first camera move.
     */
    private var cameraMoveReason: Int = 0
    /**
     * Set to true by a user drag in onCameraMove and back to false by the current-location button.
     * When it is true and visibleRegion is set, fetchParkingSpots sends the region corners, and
     * drawParkingMarkers leaves the camera alone for results with no search type.
     */
    private var useVisibleRegion: Boolean = false
    /**
     * Only ever set to true, on the first camera idle. Until then responses don't redraw markers
     * and updateViewVisibility doesn't reload.
     */
    private var refreshOnMapIdle: Boolean = false
    private var currentLocation: Location? = null
    /**
     * Snapshot taken when the search-area button is tapped, not the live region, so later drags
     * don't change it until the next tap.
     */
    private var visibleRegion: VisibleRegion? = null
    var parkingSpotAdapter: ParkingSpotAdapter? = null
        private set
    /**
     * "1" after a main-box search, "2" after a lot-box search, empty or null otherwise; it is sent
     * to the API together with searchQuery.
     */
    var searchType: String? = null
    /**
     * Initial camera target set in onMapReady, used before any location fix.
     */
    private val defaultLocation = LatLng(49.246292, -123.116226)
    private val defaultZoom = 12f
    /**
     * True until the first non-null fix in onLocationChanged. While it is true, the
     * current-location button stays hidden in map mode, drags don't reveal the search-area button,
     * and onNoLocation shows a loading dialog. A pull-to-refresh with no location sets it back to
     * true, so the next fix loads again.
     */
    var waitingForLocation: Boolean = true
    var isMapView: Boolean = true
        private set
    /**
     * Typed as Any, but this class only adds ParkingSpotResponseData items; the adapter, the
     * scroll helper and drawParkingMarkers all read this one instance.
     */
    val parkingSpots = ArrayList<Any>()
    var searchQuery: String = ""
    /**
     * Loaded in onCreateView; its list fields become comma-joined query parameters in
     * fetchParkingSpots.
     */
    lateinit var parkingSpotFilter: ParkingSpotFilter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        listener = this

    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // Re-centres on the last fix and turns region search off, so the next fetch sends no
            // corners. The search-area button is then made visible.
            R.id.fabCurrentLocation -> {
                if (currentLocation != null)
                    moveMapTo(LatLng(currentLocation!!.latitude, currentLocation!!.longitude))
                else
                    showToast("Waiting for current Location")
                useVisibleRegion = false
                if (requireView().findViewById<Button>(R.id.btnSearchThisArea).visibility != View.VISIBLE)
                    requireView().findViewById<Button>(R.id.btnSearchThisArea).visibility =
                        View.VISIBLE
            }

            // Freezes the current visible region for fetchParkingSpots and reloads from the first
            // page. The region is only used if useVisibleRegion is still true from a drag.
            R.id.btnSearchThisArea -> {
                visibleRegion = googleMap.projection.visibleRegion
                resetPaging()
                requireView().findViewById<Button>(R.id.btnSearchThisArea).visibility =
                    View.GONE
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Restores the filter saved under parking_spot_filter; otherwise it starts from a filter
        // whose first argument is false and whose other six are null.
        parkingSpotFilter = if (prefs.contains("parking_spot_filter"))
            getPreferenceObject("parking_spot_filter", ParkingSpotFilter::class.java)
        else
            ParkingSpotFilter(false, null, null, null, null, null, null)

        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * All view wiring happens here rather than in onCreateView because setupViews depends on
     * requireView().
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    /**
     * updateViewVisibility runs before loadMoreHelper is initialised. It only reaches resetPaging
     * when both refreshOnMapIdle and currentLocation are set, which on a first setup they are not.
     */
    private fun setupViews() {
        updateViewVisibility()
        setupMapFragment()
        // The adapter and the scroll helper hold the same parkingSpots list, so clearing or
        // appending in onResponse is seen by both.
        parkingSpotAdapter = ParkingSpotAdapter(this, parkingSpots)
        requireView().findViewById<RecyclerView>(R.id.rvParkingSpot).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rvParkingSpot).adapter =
            parkingSpotAdapter
        loadMoreHelper = EndlessScrollHelper(
            requireView().findViewById(R.id.rvParkingSpot),
            parkingSpots
        )
        // The page passed in is ignored; fetchParkingSpots reads loadMoreHelper.currentPage
        // itself.
        loadMoreHelper.setOnLoadMoreListener(object : EndlessScrollHelper.OnLoadMoreListener {
            override fun onLoadMore(page: Int) {
                fetchParkingSpots()
            }

            override fun onLoadNextPage() {

            }
        })

        // Only updates the radius labels as the bar moves; the value is not read anywhere else in
        // this class.
        requireView().findViewById<AppCompatSeekBar>(R.id.sbRadius).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            private fun resetLabelColors() {
                val labelList = listOf<TextView>(
                    requireView().findViewById(R.id.textMaxValue),
                    requireView().findViewById(R.id.textCenterValue),
                    requireView().findViewById(R.id.textMinValue)
                )

                for (label in labelList) {
                    label.setTextColor(ContextCompat.getColor(label.context, R.color.font_gray))
                }
            }

            private fun setLabelColor(textView: TextView) {
                textView.setTextColor(ContextCompat.getColor(context!!, R.color.font_color_28))
            }

            // Writes the value into the centre label, then highlights the min, centre or max label
            // when the value equals 0, max / 2 (integer division) or max. For example, with max 50
            // or max 51 the centre label is highlighted at exactly 25. Branches are tried in
            // order, so a max of 0 would match the first branch.
            private fun updateLabel(value: Int) {
                requireView().findViewById<TextView>(R.id.textCenterValue).text = "$value Km"
                resetLabelColors()

                // Highlight the label matching the current radius, if any
                when (value) {
                    0 -> setLabelColor(requireView().findViewById(R.id.textMinValue))
                    requireView().findViewById<AppCompatSeekBar>(R.id.sbRadius).max / 2 -> setLabelColor(requireView().findViewById(R.id.textCenterValue))
                    requireView().findViewById<AppCompatSeekBar>(R.id.sbRadius).max -> setLabelColor(requireView().findViewById(R.id.textMaxValue))
                    else -> {
                    }
                }
            }

            // Runs for programmatic changes as well as drags, because fromUser is not checked.
            override fun onProgressChanged(seekBar: SeekBar?, value: Int, fromUser: Boolean) {
                updateLabel(value)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })

        // With a fix, a pull reloads from the first page. Without one, it re-arms the first-fix
        // path, so onLocationChanged centres the camera and loads when a location arrives.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    if (currentLocation != null)
                        resetPaging()
                    else {
                        waitingForLocation = true
                        requestingLocationUpdates = true
                        startLocationUpdatesIfAllowed()
                    }

                }
            })
        // Keeps the location button hidden and drags from switching to region search until
        // onLocationChanged clears it.
        waitingForLocation = true

        // Main search box: submitting sets searchType to "1" and empties the lot box, so only one
        // box holds a query.
        searchHelper = SearchHelper(
            requireView().findViewById(R.id.editSearch),
            requireView().findViewById(R.id.imgClose),
            object : SearchHelper.SearchListener {
                override fun onTextChanged(charSequence: CharSequence?) {

                }

                // Query and type are wiped in every case, but a reload happens only if a main-box
                // search was active. For example, clearing this box during a lot search leaves the
                // current results in place.
                override fun onClear() {
                    val isSearch = (!TextUtils.isEmpty(searchQuery.trim())
                            && searchType?.contains("1") == true)
                    searchQuery = ""
                    searchType = ""
                    if (isSearch) {
                        AppUtils.hideKeyboard(context as Activity)
                        resetPaging()
                    }
                }

                override fun onSearch(s: String?) {
                    AppUtils.hideKeyboard(context as Activity)
                    if (!TextUtils.isEmpty(s.toString())) {
                        // Clears the other box with its helper disabled during setText. The
                        // isInitialized check is needed because the lot helper is created after
                        // this one.
                        if (!TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.editSearchLot).text.toString())
                            && ::searchLotHelper.isInitialized
                        ) {
                            searchLotHelper.setEnabled(false)
                            requireView().findViewById<EditText>(R.id.editSearchLot)
                                .setText("")
                            searchLotHelper.setEnabled(true)
                        }
                        // A whitespace-only entry keeps the previous searchQuery but still sets
                        // type "1" and reloads.
                        if (!TextUtils.isEmpty(s!!.trim().toString()))
                            searchQuery = s.trim().toString()
                        searchType = "1"
                        resetPaging()
                    }
                }
            })

        // Lot search box: uses type "2", and a lot search that returns results opens the first
        // result's details from onResponse.
        searchLotHelper = SearchHelper(
            requireView().findViewById(R.id.editSearchLot),
            requireView().findViewById(R.id.imgCloseLot),
            object : SearchHelper.SearchListener {
                override fun onTextChanged(charSequence: CharSequence?) {

                }

                // Same as the main box's onClear, except it reloads only when a type "2" search
                // was active.
                override fun onClear() {
                    val isSearch = (!TextUtils.isEmpty(searchQuery.trim())
                            && searchType?.contains("2") == true)
                    searchQuery = ""
                    searchType = ""
                    if (isSearch) {
                        AppUtils.hideKeyboard(context as Activity)
                        resetPaging()
                    }
                }

                override fun onSearch(s: String?) {
                    AppUtils.hideKeyboard(context as Activity)
                    if (!TextUtils.isEmpty(s.toString())) {
                        if (!TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.editSearch).text.toString())
                            && ::searchHelper.isInitialized
                        ) {
                            searchHelper.setEnabled(false)
                            requireView().findViewById<EditText>(R.id.editSearch)
                                .setText("")
                            searchHelper.setEnabled(true)
                        }
                        // Unlike the main box, whitespace-only input skips the query, the type and
                        // the reload.
                        if (!TextUtils.isEmpty(s!!.trim().toString())) {
                            searchQuery = s.trim().toString()
                            searchType = "2"
                            resetPaging()
                        }
                    }
                }
            })

        requireView().findViewById<FloatingActionButton>(R.id.fabCurrentLocation).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnSearchThisArea).setOnClickListener(this)
    }

    /**
     * Switches between the list and map containers. The search bar and location button appear only
     * in map mode, the button only once a fix exists. Map mode fetches everything (page -1) while
     * list mode pages, so a mode change reloads once the map has been idle and a location is
     * known.
     */
    private fun updateViewVisibility() {
        if (isMapView) {
            requireView().findViewById<LinearLayout>(R.id.llListView).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llMapView).visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.flSearch).visibility = View.VISIBLE
            requireView().findViewById<FloatingActionButton>(R.id.fabCurrentLocation)
                .visibility = if (waitingForLocation) View.GONE else View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.llListView).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llMapView).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.flSearch).visibility = View.GONE
        }
        if (currentLocation != null && refreshOnMapIdle)
            resetPaging()
    }

    /**
     * Requires a SupportMapFragment with id map in the layout. googleMap stays uninitialised until
     * onMapReady runs asynchronously, so any use of it before then throws.
     */
    private fun setupMapFragment() {
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    /**
     * Wires the map listeners and holds the camera at defaultLocation until the first fix.
     */
    @SuppressLint("MissingPermission")
    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        // Markers carry their ParkingSpotResponseData as their tag. Details open only for a spot
        // with at least one available slot, and only its id is passed.
        googleMap.setOnInfoWindowClickListener(object : GoogleMap.OnInfoWindowClickListener {
            override fun onInfoWindowClick(marker: Marker) {
                val parkingSpotData = marker.tag as ParkingSpotResponseData
                if (parkingSpotData.totalAvailableSlots!! > 0)
                    startActivity(
                        Intent(
                            context,
                            ParkingSpotDetailsActivityNew::class.java
                        )
                            .putExtra("data", parkingSpotData.parkingSpotId)
                    )
            }

        })
        googleMap.uiSettings.isMyLocationButtonEnabled = false
        googleMap.uiSettings.isZoomControlsEnabled = false
        moveMapTo(defaultLocation)
        // Every idle redraws markers from the current parkingSpots; the first idle also enables
        // marker redraws after later responses.
        googleMap.setOnCameraIdleListener(object : GoogleMap.OnCameraIdleListener {
            override fun onCameraIdle() {
                if (isAdded) {
                    refreshOnMapIdle = true
                    drawParkingMarkers()
                }
            }

        })

        // Any camera move hides the search-area button, including moves started by moveMapTo or by
        // bounds fitting.
        googleMap.setOnCameraMoveStartedListener(object : GoogleMap.OnCameraMoveStartedListener {
            override fun onCameraMoveStarted(reason: Int) {
                // onCameraMove compares the reason with REASON_GESTURE to tell user drags apart from
                // camera moves made in code.
                cameraMoveReason=reason
                if (requireView().findViewById<Button>(R.id.btnSearchThisArea).visibility == View.VISIBLE)
                    requireView().findViewById<Button>(R.id.btnSearchThisArea).visibility =
                        View.GONE
            }

        })

        // After the first fix, only gestures reveal the button and switch fetching to region mode;
        // other moves leave useVisibleRegion as it is.
        googleMap.setOnCameraMoveListener(object : GoogleMap.OnCameraMoveListener {
            override fun onCameraMove() {
                if (!waitingForLocation) {
                    if (cameraMoveReason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                        if (requireView().findViewById<Button>(R.id.btnSearchThisArea).visibility != View.VISIBLE)
                            requireView().findViewById<Button>(R.id.btnSearchThisArea).visibility =
                                View.VISIBLE
                        useVisibleRegion = true
                    }
                }
            }
        })
    }

    /**
     * Centres instantly, then animates to defaultZoom, so each call resets the zoom to 12 whatever
     * the user had chosen.
     */
    private fun moveMapTo(location: LatLng) {
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(location))
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(defaultZoom))
    }

    /**
     * Clears the map first, so markers from earlier results don't linger. Spots with free slots
     * get a green pin and the rest a yellow one. After drawing, the camera is fitted to all the
     * markers.
     */
    private fun drawParkingMarkers() {
        var count = 0
        val builder = LatLngBounds.builder()
        googleMap.clear()
        googleMap.setInfoWindowAdapter(MarkerInfoAdapter(context))
        for (item in parkingSpots) {
            if (item is ParkingSpotResponseData) {
                // Latitude, longitude and totalAvailableSlots are force-unwrapped, so a spot
                // missing any of them throws here.
                val loc = LatLng(item.latitude!!, item.longitude!!)
                val options = MarkerOptions()
                options.position(loc)
                options.title(item.displayTitle)
                options.icon(
                    BitmapDescriptorFactory.fromResource(
                        if (item.totalAvailableSlots!! > 0)
                            R.drawable.location_pin_green
                        else
                            R.drawable.location_pin_yellow
                    )
                )
                options.visible(true)
                val marker = googleMap.addMarker(options)
                builder.include(loc)
                count++
                marker.tag = item
            }
        }
        // With no markers the camera doesn't move. A region query with no search type keeps the
        // user's framing; otherwise fitting would pull the camera away from the searched area.
        if (count > 0) {
            if (TextUtils.isEmpty(searchType) && useVisibleRegion)
                return

            val width = resources.displayMetrics.widthPixels
            val height = resources.displayMetrics.heightPixels
            // Padding is 20% of the screen width, so a 1080 px wide screen gives 216 px. Bounds
            // are fitted using the full display size, not the map view's size.
            val padding = (width * 0.20).toInt()
            val bounds = builder.build()

            googleMap.animateCamera(
                CameraUpdateFactory.newLatLngBounds(
                    bounds,
                    width,
                    height,
                    padding
                )
            )
        }
    }

    /**
     * Does nothing when the mode is unchanged, so repeated calls don't reload.
     */
    fun setMapViewMode(mapView: Boolean) {
        if (isMapView != mapView) {
            isMapView = mapView
            updateViewVisibility()
        }
    }

    /**
     * Expects a filter to be saved under parking_spot_filter. It reloads now only if a location is
     * known; otherwise the new filter applies to the first-fix load.
     */
    fun reloadFilter(){
        parkingSpotFilter = getPreferenceObject("parking_spot_filter", ParkingSpotFilter::class.java)
        if (currentLocation!=null)
            resetPaging()
    }

    /**
     * Fresh searches and reloads come through here. onResponse replaces rather than appends the
     * list when currentPage equals firstPage or in map mode.
     */
    private fun resetPaging() {
        loadMoreHelper.reset()
        startLoading()
    }

    private fun startLoading() {
        loadMoreHelper.notifyLoadMore()
    }

    /**
     * Builds one request from the current state and sends it asynchronously. The callback clears
     * or appends parkingSpots, updates the helper's page count, and refreshes the list, markers
     * and empty view.
     */
    private fun fetchParkingSpots() {
        val pageIndex = loadMoreHelper.currentPage
        // With no connection, or before the first fix (whose load follows in onLocationChanged),
        // this stops the spinner and frees paging, then returns before any request.
        if (currentLocation == null || !AppUtils.isInternetConnected(context!!, true)) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            loadMoreHelper.retryLoad()
            return
        }

        // Corners stay null unless a region search is active, so location-only searches send null
        // bounds.
        var neLat: String? = null
        var neLng: String? = null
        var nwLat: String? = null
        var nwLng: String? = null
        var swLat: String? = null
        var swLng: String? = null
        var seLat: String? = null
        var seLng: String? = null

        // Near corners are the bottom edge of the screen and far corners the top edge, which maps
        // to south and north on an untilted, unrotated map.
        if (visibleRegion != null && useVisibleRegion) {
            swLat = visibleRegion!!.nearLeft.latitude.toString()
            swLng = visibleRegion!!.nearLeft.longitude.toString()
            seLat = visibleRegion!!.nearRight.latitude.toString()
            seLng = visibleRegion!!.nearRight.longitude.toString()
            nwLat = visibleRegion!!.farLeft.latitude.toString()
            nwLng = visibleRegion!!.farLeft.longitude.toString()
            neLat = visibleRegion!!.farRight.latitude.toString()
            neLng = visibleRegion!!.farRight.longitude.toString()
        } else
            if (!requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing
                && pageIndex == loadMoreHelper.firstPage)
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                    true

        var parkingTypeList: String? = null
        // Null or empty lists stay null parameters; for example, ids [2, 5] become "2,5".
        parkingSpotFilter.parkingType.let {
            if (it != null && it.size > 0)
                parkingTypeList = TextUtils.join(",", it)
        }

        var vehicleTypeList: String? = null
        parkingSpotFilter.vehicleTypeIds.let {
            if (it != null && it.size > 0)
                vehicleTypeList = TextUtils.join(",", it)
        }

        var bookStatusList: String? = null
        parkingSpotFilter.bookStatus.let {
            if (it != null && it.size > 0)
                bookStatusList = TextUtils.join(",", it)
        }

        // The blocking progress dialog appears only in map mode.
        if (isMapView)
            showProgress(context!!, "")

        // The current location is sent in region mode too, alongside the corners, which are passed
        // in NE, SE, SW, NW order.
        val call = ApiClient().createService(ParkingSpotApi::class.java).filterParkingSpots(
            ApiConfig.nonce,
            ApiConfig.timestamp,
            ApiConfig.token,
            prefs.getString("auth_key", "")!!,
            searchQuery, searchType, vehicleTypeList, bookStatusList, parkingTypeList,
            parkingSpotFilter.minPrice, parkingSpotFilter.maxPrice, parkingSpotFilter.costType,
            currentLocation!!.latitude, currentLocation!!.longitude,
            // the map view requests all spots at once instead of a page
            if (isMapView) -1 else pageIndex,
            neLat, neLng, seLat, seLng, swLat, swLng, nwLat, nwLng
        )

        call.enqueue(object : Callback<ParkingSpotPaginationResponse> {
            override fun onFailure(call: Call<ParkingSpotPaginationResponse>?, t: Throwable?) {
                Log.e("Error", "onFailure" + t?.message)
                // Returns before touching views if the fragment has lost its view or the activity
                // is finishing, since requireView() would otherwise throw; retryLoad is not called
                // on this path.
                if (view == null || (context as Activity).isFinishing) return
                dismissProgressDialog()
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                    false
                showToast("Something went wrong!!!")
                requireView().findViewById<TextView>(R.id.tvNoData).text = t?.message
                loadMoreHelper.retryLoad()
            }

            override fun onResponse(
                call: Call<ParkingSpotPaginationResponse>?,
                response: Response<ParkingSpotPaginationResponse>?
            ) {
                if (view == null || (context as Activity).isFinishing) return
                dismissProgressDialog()
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                    false
                // Success needs both an HTTP 2xx status and a body responseCode of 200. Other body
                // codes go to handleError and then retryLoad.
                if (response!!.isSuccessful) {
                    val apiResponse = response.body()
                    if (apiResponse != null && apiResponse.responseCode != null && apiResponse.responseCode == 200) {
                        if (apiResponse.responseData != null) {
                            if (apiResponse.responseData!!.data != null) {
                                // The first page replaces the list and later pages append. Map
                                // mode always replaces, since it fetched every spot with page -1.
                                if (loadMoreHelper.currentPage == loadMoreHelper.firstPage || isMapView)
                                    parkingSpots.clear()

                                // totalCount and pageSize are force-unwrapped, so a response with
                                // data but without either field throws. The items are added before
                                // loadNextPage is called.
                                loadMoreHelper.updateTotalPages(
                                    apiResponse.responseData!!.totalCount!!,
                                    apiResponse.responseData!!.pageSize!!
                                )
                                parkingSpots.addAll(apiResponse.responseData?.data as ArrayList<ParkingSpotResponseData>)
                                loadMoreHelper.loadNextPage()
                            }

                            // Markers redraw here only after the first camera idle and in map
                            // mode; in list mode they are redrawn on the next idle.
                            if (refreshOnMapIdle && isMapView)
                                drawParkingMarkers()
                            parkingSpotAdapter?.notifyDataSetChanged()

                            // A lot search with at least one result acts as a lookup. The query,
                            // type and lot box are cleared, and the first result opens directly if
                            // it has free slots, so later reloads are no longer filtered by that
                            // lot.
                            if (!TextUtils.isEmpty(searchQuery) &&
                                !TextUtils.isEmpty(searchType) &&
                                searchType!!.contains("2") &&
                                parkingSpots.size > 0
                            ) {
                                searchQuery = ""
                                searchType = ""
                                searchLotHelper.setEnabled(false)
                                requireView().findViewById<EditText>(R.id.editSearchLot)
                                    .setText("")
                                searchLotHelper.setEnabled(true)

                                val parkingSpotItem = (parkingSpots[0] as ParkingSpotResponseData)
                                if (parkingSpotItem.totalAvailableSlots!! > 0)
                                    startActivity(
                                        Intent(
                                            context,
                                            ParkingSpotDetailsActivityNew::class.java
                                        )
                                            .putExtra("data", parkingSpotItem.parkingSpotId)
                                            .putExtra("location", currentLocation)
                                    )
                            }
                        } else
                            loadMoreHelper.retryLoad()

                    } else {
                        handleError(
                            code = apiResponse?.responseCode,
                            message = apiResponse?.responseMessage
                        )
                        loadMoreHelper.retryLoad()
                    }
                    // Runs for every 2xx response, so the server message becomes the empty-state
                    // text even when results exist; updateEmptyView decides whether it shows.
                    requireView().findViewById<TextView>(R.id.tvNoData).text =
                        apiResponse?.responseMessage
                    updateEmptyView()

                    // In map mode the list's empty view is hidden, so an empty result raises an
                    // alert with the server message instead.
                    if (parkingSpots.size == 0 && isMapView)
                        AppUtils.showAlertDialog(
                            context!!,
                            message = apiResponse?.responseMessage
                        )
                } else {
                    // HTTP responses outside 2xx pass a null code and message.
                    handleError(null, null)
                    loadMoreHelper.retryLoad()
                }
            }
        })
    }

    /**
     * Hides the empty text whenever parkingSpots holds at least one item.
     */
    private fun updateEmptyView() {
        requireView().findViewById<TextView>(R.id.tvNoData).visibility =
            if (parkingSpots.size > 0) View.GONE else View.VISIBLE
    }

    /**
     * Shows the loading dialog only while waitingForLocation is true, turns on the map's
     * my-location layer and reveals the location button in map mode. It touches googleMap, so
     * onMapReady must have run first.
     */
    @SuppressLint("MissingPermission")
    override fun onNoLocation() {
        if (waitingForLocation)
            showProgress(context, getString(R.string.msg_location_loading))
        googleMap.isMyLocationEnabled = true
        if (isMapView) {
            requireView().findViewById<FloatingActionButton>(R.id.fabCurrentLocation).visibility =
                View.VISIBLE
        }
    }

    /**
     * Each non-null fix updates currentLocation for later requests. Only the first fix, or the
     * first after a pull-to-refresh with no location, dismisses the dialog, centres the map and
     * starts a load.
     */
    override fun onLocationChanged(location: Location?) {
        if (location != null) {
            currentLocation = location
            if (waitingForLocation) {
                dismissProgressDialog()
                waitingForLocation = false
                moveMapTo(LatLng(currentLocation!!.latitude, currentLocation!!.longitude))
                startLoading()
            }
        }
    }

    override fun onItemClick(view: View, position: Int) {

    }

    /**
     * Treats the position as an index into parkingSpots, the list the adapter was built on. Only
     * spots with free slots open details, and the current location is passed along.
     */
    override fun onItemSelected(position: Int) {
        val parkingSpotItem = (parkingSpots[position] as ParkingSpotResponseData)
        if (parkingSpotItem.totalAvailableSlots!! > 0)
            startActivity(
                Intent(
                    context,
                    ParkingSpotDetailsActivityNew::class.java
                )
                    .putExtra("data", parkingSpotItem.parkingSpotId)
                    .putExtra("location", currentLocation)
            )
    }
}
