/*
 * Shows a help form with a reason spinner, a parking-lot spinner and a description box, fills both
 * spinners from a dropdown API call, and posts the filled form as a help request. onViewCreated
 * runs setupViews before loadHelpData, because setupSpinners creates the lists and adapters that
 * the dropdown callback appends to. Each spinner starts with one placeholder at position 0, and
 * validationError treats position 0 as nothing chosen. Both requests show a progress dialog first
 * and dismiss it in their callbacks. Each callback returns early if the view is gone or the
 * activity is finishing.
 */
package com.bravolor.ui.fragments

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.AppCompatSpinner
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import com.bravolor.user.R
import com.bravolor.ui.base.BaseFragment
import com.bravolor.util.ApiConfig
import com.bravolor.util.AppUtils
import com.network.ApiClient
import com.network.api.HelpRequestApi
import com.network.model.HelpDropdownDataResponse
import com.network.model.HelpSubjectResponseData
import com.network.model.ParkingLotResponseData
import com.network.model.UserHelpRequestResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HelpFragment : BaseFragment(), View.OnClickListener {

    /**
     * Backing list for the reason spinner, shared with adapterSubject, so addAll followed by
     * notifyDataSetChanged updates the spinner. Index 0 is the placeholder and server subjects
     * come after it.
     */
    lateinit var itemsSubject: ArrayList<HelpSubjectResponseData>
    lateinit var adapterSubject: ArrayAdapter<HelpSubjectResponseData>
    /**
     * Backing list for the parking-lot spinner, shared with adapterParkingLot in the same way as
     * the subject list, with its placeholder at index 0.
     */
    lateinit var itemsParkingLot: ArrayList<ParkingLotResponseData>
    lateinit var adapterParkingLot: ArrayAdapter<ParkingLotResponseData>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_help, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        loadHelpData()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    private fun setupViews() {
        setupSpinners()
        view!!.findViewById<Button>(R.id.btnSubmit).setOnClickListener(this)
    }

    private fun setupSpinners() {
        itemsSubject = ArrayList()
        // The placeholder sets only a display name, so it carries no helpSubjectId. Validation
        // stops it from ever being submitted.
        itemsSubject.add(HelpSubjectResponseData().apply {
            helpSubjectName = getString(R.string.lbl_how_may_we_help_you)
        })
        // ArrayAdapter shows each item's toString() in tv_item, so the spinner text comes from the
        // response model's toString.
        adapterSubject =
            ArrayAdapter<HelpSubjectResponseData>(context, R.layout.item_spinner_dropdown, R.id.tv_item, itemsSubject)
        adapterSubject.setDropDownViewResource(R.layout.item_spinner)
        view!!.findViewById<AppCompatSpinner>(R.id.spReason).adapter = adapterSubject

        itemsParkingLot = ArrayList()
        // The parking-lot placeholder gets a blank spot title as well as the prompt label.
        itemsParkingLot.add(ParkingLotResponseData().apply {
            parkingSpotTitle = ""
            parkingLotTitle = getString(R.string.lbl_select_parking_lot)
        })
        adapterParkingLot =
            ArrayAdapter<ParkingLotResponseData>(
                context,
                R.layout.item_spinner_dropdown,
                R.id.tv_item,
                itemsParkingLot
            )
        adapterParkingLot.setDropDownViewResource(R.layout.item_spinner)
        view!!.findViewById<AppCompatSpinner>(R.id.spParkingLot).adapter = adapterParkingLot
    }

    override fun onClick(view: View?) {
        // Only btnSubmit is handled, and clicks on any other id fall through and do nothing.
        when (view!!.id) {
            R.id.btnSubmit -> {
                // The cast assumes the fragment's context is an Activity.
                AppUtils.hideKeyboard(context as Activity)
                // An empty string means every check passed, and any other value is the message to
                // show.
                val message = validationError
                if (message.isEmpty()) {
                    submitHelpRequest()
                } else {
                    showSnackbar(message)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Runs its checks in a fixed order (parking lot, then reason, then description) and returns
     * the first failure. For example, with a lot chosen, the reason still at 0 and the description
     * empty, it returns "Please select Help Reason". A description of only spaces fails because it
     * is trimmed before the empty test.
     */
    private val validationError: String
        private get() {
            val parkingLotSpinner = view!!.findViewById<AppCompatSpinner>(R.id.spParkingLot)
            if (parkingLotSpinner.selectedItemPosition == 0) {
                return "Please select Parking Lot"
            }
            val reasonSpinner = view!!.findViewById<AppCompatSpinner>(
                R.id.spReason
            )
            if (reasonSpinner.selectedItemPosition == 0) {
                return "Please select Help Reason"
            }
            val edDescription = view!!.findViewById<EditText>(
                R.id.editDescription
            )
            val description = edDescription.text.toString()
            return if (TextUtils.isEmpty(description.trim())) {
                getString(R.string.msg_enter_help_message)
            } else ""
        }

    private fun loadHelpData() {
        // When offline, the spinners keep only their placeholders and no progress dialog is shown.
        if (!AppUtils.isInternetConnected(context!!, true)) return

        showProgress(context)
        val api = ApiClient().createService(HelpRequestApi::class.java)
        // Sends the ApiConfig values and the stored auth_key, which falls back to an empty string
        // when it is missing.
        api.getHelpRequestDropdownData(
            ApiConfig.nonce,
            ApiConfig.timestamp,
            ApiConfig.token,
            prefs.getString("auth_key", "") as String
        )
            .enqueue(object : Callback<HelpDropdownDataResponse> {
                override fun onResponse(
                    call: Call<HelpDropdownDataResponse>?,
                    response: Response<HelpDropdownDataResponse>?
                ) {
                    // The response can arrive after the view is destroyed. Returning here skips
                    // every view and adapter access.
                    if (view == null || (context as Activity).isFinishing) return
                    dismissProgressDialog()

                    if (response!!.isSuccessful) {
                        val helpDropdownDataResponse = response.body()
                        // Data is used only on HTTP success with body code 200 and non-null
                        // responseData. Other cases go to handleError with the body's code and
                        // message, or with nulls when the HTTP call itself failed.
                        if (helpDropdownDataResponse?.responseCode == 200 && helpDropdownDataResponse.responseData != null) {
                            val helpDropdownData = helpDropdownDataResponse.responseData!!
                            // Either list may be null, and that spinner then keeps just its
                            // placeholder. Appending keeps the placeholder at position 0.
                            // Duplicates do not pile up on a recreated view, because setupSpinners
                            // builds fresh lists each time.
                            helpDropdownData.helpSubject?.let {
                                itemsSubject.addAll(it)
                                adapterSubject.notifyDataSetChanged()
                            }

                            helpDropdownData.parkingLot?.let {
                                itemsParkingLot.addAll(it)
                                adapterParkingLot.notifyDataSetChanged()
                            }
                        } else {
                            handleError(
                                helpDropdownDataResponse?.responseCode,
                                helpDropdownDataResponse?.responseMessage
                            )
                        }
                    } else handleError(null, null)
                }

                override fun onFailure(call: Call<HelpDropdownDataResponse>?, t: Throwable?) {
                    if (view == null || (context as Activity).isFinishing) return

                    dismissProgressDialog()
                    // A transport failure is logged and the user sees a generic message.
                    Log.e("Error", "onFailure" + t?.message)
                    dismissProgressDialog()
                    showSnackbar("Something went wrong")
                }
            })
    }

    private fun submitHelpRequest() {
        if (!AppUtils.isInternetConnected(context!!, true)) return

        showProgress(context)
        // Validation has already rejected position 0, so both selections are server items. The
        // helpSubjectId!! relies on server subjects carrying an id.
        val helpSubject = view!!.findViewById<AppCompatSpinner>(R.id.spReason).selectedItem as HelpSubjectResponseData
        val parkingLotData = view!!.findViewById<AppCompatSpinner>(R.id.spParkingLot).selectedItem as ParkingLotResponseData

        val api = ApiClient().createService(HelpRequestApi::class.java)
        api.createHelpRequest(
            ApiConfig.nonce,
            ApiConfig.timestamp,
            ApiConfig.token,
            prefs.getString("auth_key", "") as String,
            helpSubject.helpSubjectId!!,
            view!!.findViewById<EditText>(R.id.editDescription).text.toString(),
            parkingLotData.userBookingId,
            parkingLotData.parkingLotId
        )
            .enqueue(object : Callback<UserHelpRequestResponse> {
                override fun onResponse(
                    call: Call<UserHelpRequestResponse>?,
                    response: Response<UserHelpRequestResponse>?
                ) {
                    if (view == null || (context as Activity).isFinishing) return
                    dismissProgressDialog()

                    if (response!!.isSuccessful) {
                        val helpRequestResponse = response.body()
                        // On success the form resets to the placeholders, so the next submission
                        // must choose a lot and a reason again.
                        if (helpRequestResponse?.responseCode == 200 && helpRequestResponse.responseData != null) {
                            view!!.findViewById<EditText>(R.id.editDescription).setText("")
                            view!!.findViewById<AppCompatSpinner>(R.id.spReason).setSelection(0)
                            view!!.findViewById<AppCompatSpinner>(R.id.spParkingLot).setSelection(0)

                            // Shows the server's own confirmation message.
                            showSnackbar(helpRequestResponse.responseMessage!!)
                        } else {
                            handleError(
                                helpRequestResponse?.responseCode,
                                helpRequestResponse?.responseMessage
                            )
                        }
                    } else handleError(null, null)
                }

                override fun onFailure(call: Call<UserHelpRequestResponse>?, t: Throwable?) {
                    // Handles failures the same way as the dropdown request: it guards on the
                    // view, then logs and shows a generic snackbar.
                    if (view == null || (context as Activity).isFinishing) return

                    dismissProgressDialog()
                    Log.e("Error", "onFailure" + t?.message)
                    dismissProgressDialog()
                    showSnackbar("Something went wrong")
                }
            })
    }
}
