/*
 * Shows the detail list for a spot id passed in the intent, fetched from the server with the
 * user's saved filter, and lets the user book a selected entry or navigate to the spot. onCreate
 * reads the id and location extras, loads the filter from preferences or builds a default, builds
 * the list in setupViews, then calls fetchParkingLots. A successful response stores the spot in
 * parkingSpot and hands it to the adapter. The button handlers read parkingSpot and the adapter's
 * selectedPosition, so before a response arrives Book Now does nothing and View on Map shows the
 * missing-location message. A 201 response code shows a dialog that resets the task to
 * HomeActivity.
 */
package com.bravolor.ui.activities

import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.bravolor.data.callback.ItemActionListener
import com.bravolor.model.ParkingSpotFilter
import com.bravolor.ui.activities.booking.BookingDurationActivity
import com.bravolor.ui.adapter.ParkingSpotDetailAdapter
import com.bravolor.ui.base.BaseActivity
import com.bravolor.user.R
import com.bravolor.util.ApiConfig
import com.bravolor.util.AppUtils
import com.network.ApiClient
import com.network.api.ParkingSpotApi
import com.network.model.ParkingSpotDetailResponse
import com.network.model.ParkingLotAvailibilityResponseData
import com.network.model.ParkingSpotResponseData
import kotlinx.android.synthetic.main.activity_parking_spot_details_new.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.Serializable

class ParkingSpotDetailsActivityNew : BaseActivity(), View.OnClickListener,
    ItemActionListener<ParkingLotAvailibilityResponseData> {
    /**
     * Either the stored "parking_spot_filter" preference or a default with false and all nulls; it
     * goes to the adapter and feeds the filter parameters of the request.
     */
    lateinit var parkingSpotFilter: ParkingSpotFilter

    var parkingSpot: ParkingSpotResponseData? = null
    var adapter: ParkingSpotDetailAdapter? = null
    var location: Location? = null
    /**
     * Stays 0 when there are no extras; getInt also returns 0 when "data" is absent.
     */
    private var spotId: Int = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parking_spot_details_new)
        val extras = intent.extras
        if (extras != null) {
            spotId = extras.getInt("data")
            // May be null, in which case the request sends null latitude and longitude.
            location = extras.getParcelable("location")
        }
        parkingSpotFilter =
            if (prefs.contains("parking_spot_filter")) getObjectPref(
                "parking_spot_filter",
                ParkingSpotFilter::class.java
            ) else ParkingSpotFilter(
                false,
                null,
                null,
                null,
                null,
                null,
                null
            )

        setupViews()
        fetchParkingLots()
    }

    private fun setupViews() {
        setUpToolbar(getString(R.string.lbl_parking_lot_details))
        rvSpotDetails.layoutManager = LinearLayoutManager(this)
        adapter = ParkingSpotDetailAdapter(this, parkingSpotFilter)
        rvSpotDetails.adapter = adapter

        btnBookNow.setOnClickListener(this)
        btnViewOnMap.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.btnBookNow -> {
                // A selectedPosition of -1 means no row is chosen, so the click is ignored.
                if (adapter?.selectedPosition != -1) {
                    if (parkingSpot?.parkingLotAvailibility != null && parkingSpot?.parkingLotAvailibility!!.isNotEmpty()) {
                        // The availability index is selectedPosition minus one: a selected row 3
                        // reads list element 2, and the same offset is sent as "position".
                        val vehicleTypeId =
                            parkingSpot?.parkingLotAvailibility?.let { list: MutableList<ParkingLotAvailibilityResponseData> ->
                                list.get(
                                    adapter?.selectedPosition!! - 1
                                ).vehicleTypeId
                            }
                        val position = adapter?.selectedPosition!! - 1
                        // Passes the position, the spot under "data", the vehicle type id under
                        // "vehicle_data", "from_screen" as "booking_add", and the location this
                        // screen received.
                        startActivity(
                            Intent(
                                this,
                                BookingDurationActivity::class.java
                            ).putExtra("position", position).putExtra("data", parkingSpot)
                                .putExtra("vehicle_data", vehicleTypeId as Serializable?)
                                .putExtra("from_screen", "booking_add")
                                .putExtra("location", location)
                        )
                    }
                }
            }
            R.id.btnViewOnMap -> {
                openMapNavigation()
            }
        }
    }

    /**
     * Both listener callbacks are empty; the selection is read from the adapter only when Book Now
     * is clicked.
     */
    override fun onItemSelected(pos: Int) {
    }

    override fun onItemClick(view: View, pos: Int) {
    }

    /**
     * Success returns early and both failure paths set errorMessage, so the snackbar is reached
     * only with a message.
     */
    private fun openMapNavigation() {
        val spot = parkingSpot
        val latitude = spot?.latitude
        var errorMessage: String? = null
        if (spot != null && latitude != null) {
            // Builds a Google Maps navigation URI of the form "google.navigation:q=lat,lng". Only
            // latitude is null-checked; longitude is inserted as it is.
            val gmmIntentUri = Uri.parse(
                "google.navigation:q=${spot.latitude}" + "," + "${spot.longitude}"
            )
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            mapIntent.setPackage("com.google.android.apps.maps")
            // resolveActivity returns null when no installed app handles the intent, which selects
            // the install-maps message instead of calling startActivity.
            if (mapIntent.resolveActivity(packageManager) != null) {
                startActivity(mapIntent)
                return
            } else errorMessage = getString(R.string.msg_install_google_map)
        } else errorMessage = getString(R.string.msg_missing_parking_location)

        showSnackbar(errorMessage!!)
    }

    private fun fetchParkingLots() {
        // Each list filter becomes a comma-joined string, so ids [2, 5] become "2,5". A null or
        // empty list becomes null, and that parameter is sent as null.
        val parkingTypes =
            if (parkingSpotFilter.parkingType != null && parkingSpotFilter.parkingType?.size!! > 0)
                parkingSpotFilter.parkingType?.let { TextUtils.join(",", it) } else null
        val vehicleTypes =
            if (parkingSpotFilter.vehicleTypeIds != null && parkingSpotFilter.vehicleTypeIds?.size!! > 0)
                parkingSpotFilter.vehicleTypeIds?.let { TextUtils.join(",", it) } else null
        val bookings =
            if (parkingSpotFilter.bookStatus != null && parkingSpotFilter.bookStatus!!.size > 0)
                parkingSpotFilter.bookStatus?.let { TextUtils.join(",", it) } else null

        // When this check fails, the method returns before the progress dialog is shown, so
        // nothing needs dismissing.
        if (!AppUtils.isInternetConnected(this, true)) {
            return
        }
        // Each callback dismisses this dialog unless the activity is finishing.
        showProgress(this, "")
        val apiService = ApiClient().createService(ParkingSpotApi::class.java)

        // The arguments are positional: nonce, timestamp, token, the stored auth key ("" when
        // absent), the spot id, the location, two nulls, the vehicle, booking and parking type
        // strings, the price range and the cost type.
        apiService.getParkingSpotDetail(
            ApiConfig.nonce,
            ApiConfig.timestamp,
            ApiConfig.token,
            prefs.getString("auth_key", "") as String,
            spotId,
            location?.latitude,
            location?.longitude,
            null,
            null,
            vehicleTypes,
            bookings,
            parkingTypes,
            parkingSpotFilter.minPrice,
            parkingSpotFilter.maxPrice,
            parkingSpotFilter.costType
        ).enqueue(object : Callback<ParkingSpotDetailResponse> {
            override fun onResponse(call: Call<ParkingSpotDetailResponse>?, response: Response<ParkingSpotDetailResponse>?) {
                // Once the activity is finishing, the response is dropped without touching its
                // dialogs or views.
                if (isFinishing) {
                    return
                }
                dismissProgressDialog()
                if (response!!.isSuccessful) {
                    val dataResponse = response.body()
                    // Response code 200 with data updates the spot and the adapter, while 200 with
                    // null data changes nothing. 201 shows the dialog, and any other code goes to
                    // handleError; an unsuccessful HTTP response calls handleError with nulls.
                    if (dataResponse?.responseCode == 200
                    ) {
                        if (dataResponse.responseData != null) {
                            parkingSpot = dataResponse.responseData

                            adapter?.setSpotDetails(dataResponse.responseData)
                        }
                    } else if (dataResponse?.responseCode == 201) {
                        AppUtils.showConfirmDialog(
                            this@ParkingSpotDetailsActivityNew,
                            getString(R.string.app_name),
                            dataResponse?.responseMessage!!, DialogInterface.OnClickListener
                            { dialog, which ->
                                val intent = Intent(
                                    this@ParkingSpotDetailsActivityNew,
                                    HomeActivity::class.java
                                )
                                // Clearing the task leaves HomeActivity as the only activity, and
                                // finish() also closes this screen.
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                startActivity(intent)
                                finish()
                            })
                    } else {
                        handleError(dataResponse?.responseCode, dataResponse?.responseMessage)
                    }
                } else {
                    handleError(null, null)
                }
            }

            override fun onFailure(call: Call<ParkingSpotDetailResponse>?, t: Throwable?) {
                // The error is logged before the finishing check, so it is recorded even while the
                // screen closes.
                Log.e("Error", "onFailure" + t?.message)
                if (isFinishing) {
                    return
                }
                dismissProgressDialog()
                // Stops the refresh indicator, then shows a generic snackbar and puts the
                // throwable's message in tvNoData.
                swipeRefreshLayout.isRefreshing = false

                showSnackbar("Something went wrong!!!")
                tvNoData.text = t?.message
            }
        })
    }
}
