/*
 * Shows the user's vehicles and, when opened to pick a vehicle for a booking, lets them choose one
 * and submit that booking. onCreate reads the screen mode and booking request from the intent
 * extras and the cached app settings from preferences, registers with EventBus, then calls
 * setupViews, which lays out the screen for the mode and, in select mode, calls fetchVehicles. The
 * shared vehicleList feeds the adapter and is filled by the vehicle fetch and by ADD events. The
 * Next button copies the adapter's selected vehicle into the booking request before submitBooking
 * runs. A 200 booking reply opens the payment screen, and a 201 reply returns to a cleared home
 * task after a confirmation dialog.
 */
package com.bravolor.ui.activities.vehicle

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.View
import com.bravolor.events.EventType
import com.bravolor.events.VehicleListEvent
import com.bravolor.data.callback.ItemActionListener
import com.bravolor.model.BookingRequestData
import com.bravolor.ui.adapter.VehicleAdapter
import com.bravolor.ui.activities.HomeActivity
import com.bravolor.ui.activities.booking.PaymentMethodActivity
import com.bravolor.ui.base.BaseActivity
import com.bravolor.user.R
import com.bravolor.util.ApiConfig
import com.bravolor.util.AppUtils
import com.network.ApiClient
import com.network.api.BookingApi
import com.network.api.VehicleApi
import com.network.model.UserBookingResponse
import com.network.model.AppSettingResponseData
import com.network.model.VehicleListResponse
import com.network.model.VehicleResponseData
import kotlinx.android.synthetic.main.activity_select_vehicle.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SelectVehicleActivity : BaseActivity(), ItemActionListener<VehicleResponseData> {

    /**
     * Mode taken from the "from_screen" extra. Only "select_vehicle" and "signup" change the
     * layout; any other value keeps the layout defaults, with the add button shown.
     */
    private var fromScreen = ""
    lateinit var vehicleList: ArrayList<VehicleResponseData>
    lateinit var vehicleAdapter: VehicleAdapter
    /**
     * Read from preferences under "app_settings" and null when that key is absent, in which case
     * the add button applies no limit.
     */
    var appSettingsData: AppSettingResponseData? = null
    /**
     * Booking being built by the caller. Next sets its vehicleId, and it is forwarded unchanged to
     * the payment screen.
     */
    private var bookingRequestData: BookingRequestData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_vehicle)

        val extras = intent.extras
        if (extras != null) {
            fromScreen = extras.getString("from_screen", "")
            bookingRequestData = extras.getParcelable("booking_request_data")
        }

        if (prefs.contains("app_settings")) {
            appSettingsData = getObjectPref(
                "app_settings",
                AppSettingResponseData::class.java
            )
        }

        // Registered here and unregistered in onDestroy, so onEvent keeps receiving vehicle
        // additions while another screen, such as the add-vehicle screen, is on top.
        EventBus.getDefault().register(this)
        setupViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun setupViews() {
        setUpToolbar(getString(R.string.lbl_my_vehicles))
        // Created before the adapter is built from it. fetchVehicles and onEvent later add to this
        // list and then call notifyDataSetChanged.
        vehicleList = ArrayList()
        if (fromScreen == "signup") {
            getActionBarCompat()!!.setDisplayHomeAsUpEnabled(false)
            getActionBarCompat()!!.setDisplayShowHomeEnabled(false)
        }
        rvSelectVehicle.layoutManager = LinearLayoutManager(this)
        vehicleAdapter = VehicleAdapter(this, vehicleList)
        vehicleAdapter.mode = fromScreen
        rvSelectVehicle.adapter = vehicleAdapter

        // Select mode needs both the mode and a booking request. With "select_vehicle" but no
        // booking data, neither branch runs, the layout defaults stay and nothing is fetched.
        if (fromScreen == "select_vehicle" && bookingRequestData != null) {
            textTitle.text = getString(R.string.select_vehicle)
            btnNext.visibility = View.VISIBLE
            rvSelectVehicle.visibility = View.VISIBLE
            llNoVehicle.visibility = View.GONE
            // The empty-list message is formatted with the booking's vehicleTypeName, so it names
            // the vehicle type the booking needs.
            tvNoData.text = String.format(
                getString(R.string.lbl_no_vehicle_select_vehicle),
                bookingRequestData!!.vehicleTypeName
            )
            fetchVehicles()
        } else if (fromScreen == "signup") {
            tvNoData.text = getString(R.string.lbl_no_vehicle)
            textTitle.text = getString(R.string.lbl_add_vehicles)
            btnNext.visibility = View.GONE
            rvSelectVehicle.visibility = View.GONE
            llNoVehicle.visibility = View.VISIBLE
        }

        btnNext.setOnClickListener {
            // The adapter's selectedPosition indexes the list. For example, with two vehicles and
            // selectedPosition 1, the second vehicle's id goes into the booking.
            if (vehicleList.size > 0 && bookingRequestData != null) {
                bookingRequestData!!.vehicleId =
                    vehicleList[vehicleAdapter.selectedPosition].vehicleId
                submitBooking()

            } else {
                showSnackbar(getString(R.string.select_vehicle))
            }
        }

        fabAdd.setOnClickListener {
            // With userMaxVehicles = 3 and three vehicles listed, adding is refused and the
            // snackbar shows 3. Without stored settings the backend's own limit applies.
            if (appSettingsData?.userMaxVehicles == null || (vehicleList.size < appSettingsData!!.userMaxVehicles!!)) {
                var i = Intent(this, AddVehiclesActivity::class.java)
                // The add screen gets the same mode as this screen.
                i.putExtra("from_screen", fromScreen)
                startActivityForResult(i, 1)
            } else {
                showSnackbar(
                    String.format(
                        getString(R.string.msg_add_vehicle_limit),
                        appSettingsData!!.userMaxVehicles!!
                    )
                )
            }
        }

        //check from screen and set add button visibility
        if (fromScreen == "select_vehicle") {
            // In select mode the user can only pick from existing vehicles, not add one here.
            fabAdd.visibility = View.GONE
        } else {
            fabAdd.visibility = View.VISIBLE
        }
    }

    /**
     * Switches between the list and the empty panel by list size. An empty list also hides Next so
     * no booking can be sent, while a non-empty list leaves Next as setupViews set it.
     */
    private fun updateEmptyState() {
        if (vehicleList.size > 0) {
            llNoVehicle.visibility = View.GONE
            rvSelectVehicle.visibility = View.VISIBLE
        } else {
            llNoVehicle.visibility = View.VISIBLE
            btnNext.visibility = View.GONE
        }
    }

    /**
     * Clicks are not handled here; the chosen row is read from the adapter's selectedPosition when
     * Next is pressed.
     */
    override fun onItemClick(view: View, position: Int) {
    }

    override fun onItemSelected(position: Int) {

    }

    /**
     * Get Vehicle Api's
     */
    private fun fetchVehicles() {
        // Both checks return before showProgress, so no progress dialog is left open when they
        // fail.
        if (!AppUtils.isInternetConnected(this, true)) return
        if (bookingRequestData == null) return

        showProgress(this@SelectVehicleActivity, "")
        val apiService = ApiClient().createService(VehicleApi::class.java)
        // The request carries the ApiConfig values and the stored auth_key, or an empty string
        // when none is stored, and is filtered by the booking's vehicleType.
        val call: Call<VehicleListResponse> = apiService.getVehicles(
            ApiConfig.nonce,
            ApiConfig.timestamp,
            ApiConfig.token,
            prefs.getString("auth_key", "") as String,
            bookingRequestData!!.vehicleType,
        )
        call.enqueue(object : Callback<VehicleListResponse> {
            override fun onResponse(call: Call<VehicleListResponse>?, response: Response<VehicleListResponse>?) {
                // Once the activity is finishing, the response is dropped without touching any
                // views.
                if (isFinishing) return
                dismissProgressDialog()
                if (response!!.isSuccessful) {
                    val apiData = response.body()
                    // Success needs both an HTTP success and a responseCode of 200 in the body.
                    // Other body codes go to handleError with the body's code and message; a
                    // non-success HTTP reply passes nulls.
                    if (apiData != null && apiData.responseCode == 200) {
                        // Appends to the list rather than replacing it; setupViews calls this
                        // fetch once.
                        vehicleList.addAll(apiData.responseData)
                        vehicleAdapter.notifyDataSetChanged()
                    } else {
                        handleError(apiData?.responseCode, apiData?.responseMessage)
                    }
                } else {
                    handleError(null, null)
                }
                // Runs after every reply, so an error or an empty result shows the empty panel.
                updateEmptyState()
            }

            override fun onFailure(call: Call<VehicleListResponse>?, t: Throwable?) {
                Log.e("Error", "onFailure" + t?.message)
                dismissProgressDialog()
                if (isFinishing) return
                // Reached on a network failure or an exception while handling the call; the error
                // is logged and a generic snackbar is shown.
                showSnackbar("Something went wrong!!!")
            }
        })
    }

    /**
     * Get Submit Booking Api's
     */
    private fun submitBooking() {
        if (!AppUtils.isInternetConnected(this, true)) return
        if (bookingRequestData == null) return

        showProgress(this@SelectVehicleActivity, "")
        val apiService = ApiClient().createService(BookingApi::class.java)
        val call: Call<UserBookingResponse> = apiService.createBooking(
            ApiConfig.nonce,
            ApiConfig.timestamp,
            ApiConfig.token,
            prefs.getString("auth_key", "") as String,
            bookingRequestData!!.parkingSpotId,
            bookingRequestData!!.parkingLotId,
            bookingRequestData!!.vehicleId!!,
            bookingRequestData!!.parkingUnitType,
            bookingRequestData!!.parkingForTime
        )

        call.enqueue(object : Callback<UserBookingResponse> {
            override fun onResponse(call: Call<UserBookingResponse>?, response: Response<UserBookingResponse>?) {
                if (isFinishing) return
                dismissProgressDialog()
                if (response!!.isSuccessful) {
                    val apiData = response.body()
                    // On 200 the payment screen opens with both the request and the server's
                    // booking data, and this activity stays on the back stack.
                    if (apiData != null && apiData.responseCode == 200) {
                        val i = Intent(
                            this@SelectVehicleActivity,
                            PaymentMethodActivity::class.java
                        )
                        i.putExtra("from_screen", "booking_add")
                        i.putExtra("booking_request_data", bookingRequestData)
                        i.putExtra("booking_data", apiData.responseData)
                        startActivity(i)
                    } else if (apiData != null && apiData.responseCode == 201) {
                        AppUtils.showConfirmDialog(this@SelectVehicleActivity,
                            getString(R.string.app_name), apiData.responseMessage,
                            DialogInterface.OnClickListener { _, _ ->
                                val i = Intent(
                                    this@SelectVehicleActivity,
                                    HomeActivity::class.java
                                )
                                i.flags =
                                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                startActivity(i)
                                finish()
                            })
                    } else {
                        handleError(apiData?.responseCode, apiData?.responseMessage)
                    }
                } else {
                    handleError(null, null)
                }
                // Re-applies the list visibility after any booking reply, even though the booking
                // call does not change the list.
                updateEmptyState()
            }

            override fun onFailure(call: Call<UserBookingResponse>?, t: Throwable?) {
                Log.e("Error", "onFailure" + t?.message)
                dismissProgressDialog()
                if (isFinishing) return
                showSnackbar("Something went wrong!!!")
            }
        })
    }

    /**
     * MAIN thread mode runs this on the UI thread whatever thread posts the event, so the adapter
     * can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: VehicleListEvent) {
        if (event.data != null) {
            // Only ADD is handled, and the new vehicle is appended to the end of the list. Events
            // of other types, or with null data, are ignored.
            when (event.type) {
                EventType.ADD -> {
                    vehicleList.add(event.data!!)
                    vehicleAdapter.notifyDataSetChanged()
                    updateEmptyState()
                }
                else -> {}
            }
        }
    }
}
