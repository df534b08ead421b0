/*
 * Shows the details of one parking booking, loaded from the server by the id passed in the
 * launching intent. onCreate reads the extras, initViews wires the click listeners and starts
 * refreshBookingFromServer, and a successful response stores userBooking and calls bindBooking,
 * which fills the views, toggles sections and starts the countdown. userBooking is set only by
 * that response or by an extend result, and the click handlers rely on it having been set. The
 * extend and cancellation screens are started for result with codes 6 and 7; either result
 * triggers a reload, and an extend also posts a DATA_CHANGED BookingEvent on EventBus. Server
 * error codes go through handleError.
 */
package com.bravolor.ui.activities.booking

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.AppCompatButton
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.bravolor.events.BookingEvent
import com.bravolor.events.EventType
import com.bravolor.ui.activities.CancellationRequestActivity
import com.bravolor.ui.activities.HomeActivity
import com.bravolor.ui.activities.auth.LoginActivity
import com.bravolor.ui.base.BaseActivity
import com.bravolor.user.R
import com.bravolor.util.ApiConfig
import com.bravolor.util.AppUtils
import com.bravolor.util.DateFormats
import com.bravolor.util.PrefsHelper
import com.bravolor.util.RelativeTimeFormatter
import com.network.ApiClient
import com.network.api.BookingApi
import com.network.model.UserBookingResponse
import com.network.model.CancellationRequestResponseData
import com.network.model.UserBookingPaymentResponseData
import com.network.model.UserBookingResponseData

import java.io.Serializable

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BookingHistoryDetailsActivity : BaseActivity(), View.OnClickListener {
    /**
     * Sent with the getBooking request; from extras, Bundle.getInt gives 0 when the key is absent,
     * so this is then 0 rather than null.
     */
    private var userNotificationId: Int? = null
    /**
     * Booking id for getBooking; like userNotificationId it becomes 0, not null, when extras exist
     * without the key, so a fetch is still made.
     */
    private var dataId: Int? = null
    /**
     * Assigned only from a successful getBooking response or an extend result; reading it before
     * either has happened throws.
     */
    private lateinit var userBooking: UserBookingResponseData
    /**
     * Countdown that writes textActiveTimeLeft; bindBooking cancels it before starting a new one,
     * onFinish nulls it, and onDestroy cancels it.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * A value starting with "booking_add" makes back navigation open HomeActivity first.
     */
    private var fromScreen: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_details)

        if (intent.extras != null) {
            dataId = intent.extras!!.getInt("data_id")
            userNotificationId = intent.extras!!.getInt("iUserNotificationId")
            fromScreen = intent.extras!!.getString("from_screen")
        }
        initViews()
    }

    private fun initViews() {
        setUpToolbar(getString(R.string.lbl_history_details))
        findViewById<AppCompatButton>(R.id.btnCancelBooking).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btnViewOnMap).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llPaymentInformation).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llCancellationHistory).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btnEmailReceipt).setOnClickListener(this)
        findViewById<Button>(R.id.btnExtendDuration).setOnClickListener(this)

        // dataId stays null only when the intent had no extras; then nothing loads and the layout
        // keeps its defaults.
        if (dataId != null) {
            refreshBookingFromServer()
        }
    }

    /**
     * Rewrites every view from userBooking and runs again after each successful fetch, so all
     * visibility is set both ways here. The toolbar shows the active label only when isActive
     * equals DateFormats.activeBookingStatus.
     */
    private fun bindBooking() {
        setUpToolbar(
            if (userBooking.isActive == DateFormats.activeBookingStatus)
                getString(R.string.lbl_active_booking_details)
            else
                getString(R.string.lbl_history_details)
        )

        // Unit word used by pluralize for the total-duration label, while textTotalDuration shows
        // only the number.
        val durationUnit = getDurationText(userBooking.parkingUnitType)
        findViewById<TextView>(R.id.textSpotTitle).text = userBooking.parkingSpotDetail?.displayTitle
        findViewById<TextView>(R.id.textAddress).text = userBooking.parkingSpotDetail?.address
        findViewById<TextView>(R.id.textLotCode).text = userBooking.parkingLotDetail?.parkingLotTitle
        findViewById<TextView>(R.id.textParkingType).text = userBooking.parkingLotDetail?.parkingTypeName
        findViewById<TextView>(R.id.textVehicleNumber).text = userBooking.vehicleDetail?.plateNumber
        findViewById<TextView>(R.id.textVehicleType).text = userBooking.vehicleDetail?.vehicleTypeName
        // bindBooking requires parkingRate, totalParkingAmount, the start time and parkingForTime
        // to be non-null. Any missing one throws here.
        findViewById<TextView>(R.id.textRate).text =
            "${formatPrice(userBooking.parkingRate!!, DateFormats.fixedDecimalFormat)} ${getRecurringDurationText(userBooking.parkingUnitType)}"
        findViewById<TextView>(R.id.textTotalPrice).text =
            formatPrice(userBooking.totalParkingAmount!!, DateFormats.fixedDecimalFormat)
        findViewById<TextView>(R.id.textStartDate).text =
            RelativeTimeFormatter().formatDayWithOrdinal(userBooking.parkingFromDatetime!!)
        findViewById<TextView>(R.id.textEndDate).text =
            userBooking.parkingToDatetime?.let { RelativeTimeFormatter().formatDayWithOrdinal(it) } ?: getString(R.string.not_available)
        findViewById<TextView>(R.id.textTotalDurationLabel).text =
            String.format(getString(R.string.total_duration_unit_format), pluralize(userBooking.parkingForTime!!, durationUnit))
        findViewById<TextView>(R.id.textTotalDuration).text = DateFormats.decimalFormat.format(userBooking.parkingForTime)

        val activeBooking = findViewById<LinearLayout>(R.id.llActiveBooking)
        val emailReceipt = findViewById<AppCompatButton>(R.id.btnEmailReceipt)
        // The active-booking block and the email-receipt button are shown alternately: a
        // non-active booking can email a receipt, an active one shows the active block.
        if (userBooking.isActive != DateFormats.activeBookingStatus) {
            activeBooking.visibility = View.GONE
            emailReceipt.visibility = View.VISIBLE
        } else {
            activeBooking.visibility = View.VISIBLE
            emailReceipt.visibility = View.GONE
        }

        // The payment row is shown only for a non-empty list; onClick checks the same condition
        // again before opening the history.
        findViewById<LinearLayout>(R.id.llPaymentInformation).visibility =
            if (userBooking.paymentDetail != null && userBooking.paymentDetail!!.isNotEmpty()) VISIBLE else GONE
        // isPendingCancellationRequest must also be non-null here. Extending is hidden for unit
        // type 3 or for any pending count of 1 or more.
        findViewById<Button>(R.id.btnExtendDuration).visibility =
            if (userBooking.parkingUnitType == 3 || userBooking.isPendingCancellationRequest!! >= 1) GONE else VISIBLE
        // Cancelling is offered only when no request is pending (value 1), the booking is active
        // and the unit type is 2 or 3. For example, an active unit-2 booking with pending 0 shows
        // it; the same booking with unit type 1 hides it.
        findViewById<LinearLayout>(R.id.llCancelBooking).visibility =
            if (userBooking.isPendingCancellationRequest == 1 || userBooking.isActive != DateFormats.activeBookingStatus ||
                (userBooking.parkingUnitType != 2 && userBooking.parkingUnitType != 3)
            )
                GONE
            else
                VISIBLE

        val textActiveTimeLeft = findViewById<TextView>(R.id.textActiveTimeLeft)
        // No countdown for unit type 3 or an open end time. Otherwise any earlier timer is
        // cancelled first, so after a reload two timers never write the same text.
        if (userBooking.parkingUnitType == 3 || userBooking.parkingToDatetime == null) {
            textActiveTimeLeft.visibility = GONE
        } else {
            textActiveTimeLeft.visibility = VISIBLE
            if (countDownTimer != null)
                countDownTimer!!.cancel()
            startCountdown()
        }

        // Shown only when at least one cancellation record exists, matching the check in onClick.
        findViewById<LinearLayout>(R.id.llCancellationHistory).visibility =
            if (userBooking.cancellationDetail != null && userBooking.cancellationDetail!!.isNotEmpty()) View.VISIBLE else View.GONE

        val textGatePin = findViewById<TextView>(R.id.textGatePin)
        // The gate-pin row is always visible; it shows the pin only for an active booking whose
        // lot has parkingType 2 and a non-empty pin, else not_available.
        findViewById<LinearLayout>(R.id.llGatePin).visibility = View.VISIBLE
        val gatePin = userBooking.parkingLotDetail?.parkingLotPin
        textGatePin.text = if (userBooking.isActive == DateFormats.activeBookingStatus && userBooking.parkingLotDetail?.parkingType == 2 && !TextUtils.isEmpty(gatePin)) {
            gatePin
        } else {
            getString(R.string.not_available)
        }

        val pinInstruction = userBooking.parkingLotDetail?.pinInstruction
        // The instruction row is always visible too, falling back to not_available when the
        // instruction is null or empty.
        findViewById<LinearLayout>(R.id.llPinInstruction).visibility = View.VISIBLE
        findViewById<TextView>(R.id.textPinInstruction).text =
            if (!TextUtils.isEmpty(pinInstruction)) pinInstruction else getString(R.string.not_available)
    }

    /**
     * Returns an empty string when extending is allowed, which onClick tests with
     * TextUtils.isEmpty. Only exact values block it: unit type 1 at 23 hours or unit type 2 at 27
     * days; 22 hours returns empty and the extension screen opens.
     */
    private fun getExtendRestriction(): String {
        var restriction = ""
        if (userBooking.parkingUnitType == 1 && userBooking.parkingForTime!! == 23f)
            restriction = "Hourly based booking cannot be extended for over 23 hours"
        if (userBooking.parkingUnitType == 2 && userBooking.parkingForTime == 27f)
            restriction = "Daily based booking cannot be extended for over  27 days"
        return restriction
    }

    /**
     * Bails out on a finishing activity so no dialog is attached to a closing window. Code 203
     * clears the stored user_info, user_id and auth_key, opens LoginActivity and finishAffinity
     * drops the back stack; 201 closes this screen after confirming; other codes show a plain
     * alert. A null code or message, or any exception here, shows the generic server-issue alert
     * instead.
     */
    override fun handleError(errorCode: Int?, message: String?) {
        try {
            if (isFinishing) return
            if (message != null && errorCode != null) {
                if (errorCode == 203) {
                    AppUtils.showConfirmDialog(this, message = message) { _, _ ->
                        PrefsHelper.putValue(prefs, "user_info", null)
                        PrefsHelper.putValue(prefs, "user_id", null)
                        PrefsHelper.putValue(prefs, "auth_key", null)
                        startActivity(Intent(this@BookingHistoryDetailsActivity, LoginActivity::class.java))
                        finishAffinity()
                    }
                } else if (errorCode == 201) {
                    AppUtils.showConfirmDialog(this, message = message) { _: DialogInterface, _: Int -> finish() }
                } else {
                    AppUtils.showAlertDialog(this, message = message)
                }
            } else {
                AppUtils.showAlertDialog(this, message = getString(R.string.msg_server_issue))
                dismissProgressDialog()
            }
        } catch (e: Exception) {
            AppUtils.showAlertDialog(this, message = getString(R.string.msg_server_issue))
            dismissProgressDialog()
        }
    }

    /**
     * Code 6 returns the extended booking as a parcelable under "data"; data.extras and that value
     * must be present or this throws. The new booking is only bound once the reload returns, while
     * the posted event carries it at once for listeners elsewhere.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 6: booking extended, 7: cancellation requested
        if (requestCode == 6 && resultCode == RESULT_OK) {
            if (data != null) {
                userBooking = data.extras!!.getParcelable("data")!!
                this.findViewById<NestedScrollView>(R.id.nestedScrollView).scrollTo(0, 0)
                refreshBookingFromServer()
                val extras = Bundle()
                extras.putParcelable("data", userBooking)
                val event = BookingEvent(EventType.DATA_CHANGED, extras)
                EventBus.getDefault().post(event)
            }
        } else if (requestCode == 7 && resultCode == RESULT_OK) {
            refreshBookingFromServer()
        }
    }

    /**
     * When opened right after adding a booking, HomeActivity is started before this screen
     * finishes; otherwise it just finishes.
     */
    override fun onBackPressed() {
        if (fromScreen != null && fromScreen!!.startsWith("booking_add")) {
            startActivity(Intent(this@BookingHistoryDetailsActivity, HomeActivity::class.java))
        }
        finish()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnEmailReceipt -> sendReceiptEmail()
            R.id.btnCancelBooking -> showCancelDialog()
            // The extension screen gets the mode "booking_extend" and the whole booking, and its
            // result comes back as request code 6.
            R.id.btnExtendDuration -> {
                val restriction = getExtendRestriction()
                if (TextUtils.isEmpty(restriction)) {
                    val intent = Intent(this, BookingDurationActivity::class.java)
                    intent.putExtra("from_screen", "booking_extend")
                    intent.putExtra("booking_data", userBooking)
                    startActivityForResult(intent, 6)
                } else {
                    showSnackbar(restriction)
                }
            }
            R.id.llPaymentInformation -> {
                if (userBooking.paymentDetail != null && userBooking.paymentDetail!!.isNotEmpty()) {
                    val intent = Intent(this@BookingHistoryDetailsActivity, PaymentHistoryActivity::class.java)
                    // The cast requires the list to be an ArrayList at runtime; any other List
                    // type throws ClassCastException here.
                    intent.putExtra("data", userBooking.paymentDetail as ArrayList<UserBookingPaymentResponseData>)
                    startActivity(intent)
                }
            }
            R.id.llCancellationHistory -> {
                if (userBooking.cancellationDetail != null && userBooking.cancellationDetail!!.isNotEmpty()) {
                    val intent = Intent(this@BookingHistoryDetailsActivity, CancellationHistoryActivity::class.java)
                    intent.putExtra("data", userBooking.cancellationDetail as ArrayList<CancellationRequestResponseData>)
                    startActivity(intent)
                }
            }
            R.id.btnViewOnMap -> openMapNavigation()
        }
    }

    /**
     * Builds a custom confirm dialog with a transparent window background. Confirm dismisses it
     * and opens CancellationRequestActivity with the booking id as request 7; cancel only
     * dismisses. It is not cancelable, so only these two buttons close it, and any exception while
     * building is just printed.
     */
    private fun showCancelDialog() {
        try {
            val dialog = Dialog(this@BookingHistoryDetailsActivity)
            val view = LinearLayout.inflate(this@BookingHistoryDetailsActivity, R.layout.alert_dialog_layout, null)
            dialog.setContentView(view)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val tv = view.findViewById<TextView>(R.id.textAlertMessage)
            tv.text = getString(R.string.msg_are_you_sure_you_want_to_cancel_this_booking)
            view.findViewById<TextView>(R.id.textConfirm).setOnClickListener {
                dialog.dismiss()
                val intent = Intent(this@BookingHistoryDetailsActivity, CancellationRequestActivity::class.java)
                intent.putExtra("data", userBooking.userBookingId as Serializable)
                startActivityForResult(intent, 7)
            }
            view.findViewById<TextView>(R.id.textCancel).setOnClickListener(DismissDialogListener(dialog))
            dialog.setCancelable(false)
            dialog.show()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Starts turn-by-turn navigation restricted to the Google Maps package. If no activity
     * resolves the intent, a snackbar asks to install it; a missing spot or latitude shows the
     * missing-location message instead.
     */
    private fun openMapNavigation() {
        val message: String
        val parkingSpotDetail = userBooking.parkingSpotDetail
        if (parkingSpotDetail != null && parkingSpotDetail.latitude != null) {
            val uri = Uri.parse("google.navigation:q=" + parkingSpotDetail.latitude + "," + parkingSpotDetail.longitude)
            val mapIntent = Intent(Intent.ACTION_VIEW, uri)
            mapIntent.setPackage("com.google.android.apps.maps")
            if (mapIntent.resolveActivity(packageManager) != null) {
                startActivity(mapIntent)
                return
            }
            message = getString(R.string.msg_install_google_map)
        } else {
            message = getString(R.string.msg_missing_parking_location)
        }
        showSnackbar(message)
    }

    /**
     * expiredIn is seconds left and must be non-null; it is turned into milliseconds with a
     * one-second tick. Example: 90061 s gives 1501 minutes, 25 hours, 1 day, shown as "1d 1h 1m";
     * 3661 s gives "01 : 01 : 01".
     */
    private fun startCountdown() {
        val countDown = userBooking.expiredIn!! * 1000.toLong()
        countDownTimer = object : CountDownTimer(countDown, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                val seconds = millisUntilFinished / 1000
                val minutes = seconds / 60
                val hours = minutes / 60
                val days = hours / 24
                val left: String?
                if (days < 1) {
                    left = String.format("%02d : %02d : %02d", hours % 24, minutes % 60, seconds % 60)
                } else {
                    left = String.format("%dd %dh %dm", days, hours % 24, minutes % 60)
                }
                findViewById<TextView>(R.id.textActiveTimeLeft).text = left
            }

            // Nulling the field lets bindBooking skip cancelling a timer that already ended.
            override fun onFinish() {
                countDownTimer = null
                findViewById<TextView>(R.id.textActiveTimeLeft).visibility = GONE
            }
        }.start()
    }

    /**
     * Asks the server to send the receipt for this booking, using the ApiConfig nonce, timestamp
     * and token plus the stored auth key. Nothing is sent when there is no connection, and the
     * progress dialog covers the call.
     */
    private fun sendReceiptEmail() {
        if (!AppUtils.isInternetConnected(this@BookingHistoryDetailsActivity, true))
            return

        showProgress(this, "")
        val apiService: BookingApi = ApiClient().createService(BookingApi::class.java)
        val authKey = prefs.getString("auth_key", "") as String
        apiService.sendReceipt(
            ApiConfig.nonce,
            ApiConfig.timestamp,
            ApiConfig.token,
            authKey,
            userBooking.userBookingId!!
        ).enqueue(object : Callback<UserBookingResponse> {
            override fun onFailure(call: Call<UserBookingResponse>?, t: Throwable?) {
                Log.e("Error", "onFailure" + t?.message)
                dismissProgressDialog()
                // The progress dialog is dismissed before the finishing check so it is always
                // removed, but the snackbar appears only on a live activity.
                if (isFinishing) return
                showSnackbar("Something went wrong!!!")
            }

            override fun onResponse(call: Call<UserBookingResponse>?, response: Response<UserBookingResponse>?) {
                if (isFinishing) return
                dismissProgressDialog()
                // A non-2xx HTTP response shows the server-issue message.
                if (response!!.isSuccessful) {
                    val receiptResponse = response.body()
                    // Success means HTTP success plus responseCode 200 in the body. Any other body
                    // code goes to handleError.
                    if (receiptResponse != null && receiptResponse.responseCode == 200) {
                        AppUtils.showAlertDialog(
                            this@BookingHistoryDetailsActivity,
                            getString(R.string.app_name),
                            receiptResponse.responseMessage
                        )
                    } else {
                        handleError(receiptResponse?.responseCode, receiptResponse?.responseMessage)
                    }
                } else {
                    handleError(null, null)
                }
            }
        })
    }

    /**
     * Fetches the booking by dataId, with userNotificationId, through the same authenticated call
     * shape as sendReceiptEmail. Body code 200 replaces userBooking and rebinds; responseData must
     * then be non-null. Other body codes go to handleError, and a non-2xx HTTP response only
     * dismisses the progress dialog.
     */
    private fun refreshBookingFromServer() {
        if (!AppUtils.isInternetConnected(this@BookingHistoryDetailsActivity, true)) return

        showProgress(this, "")
        val apiService: BookingApi = ApiClient().createService(BookingApi::class.java)
        val authKey = prefs.getString("auth_key", "") as String
        apiService.getBooking(
            ApiConfig.nonce,
            ApiConfig.timestamp,
            ApiConfig.token,
            authKey,
            dataId!!,
            userNotificationId
        ).enqueue(object : Callback<UserBookingResponse> {
            override fun onFailure(call: Call<UserBookingResponse>?, t: Throwable?) {
                Log.e("Error", "onFailure" + t?.message)
                dismissProgressDialog()
                if (isFinishing) return
                showSnackbar("Something went wrong!!!")
            }

            override fun onResponse(call: Call<UserBookingResponse>?, response: Response<UserBookingResponse>?) {
                if (isFinishing) return
                dismissProgressDialog()
                if (response!!.isSuccessful) {
                    val bookingResponse = response.body()
                    if (bookingResponse != null && bookingResponse.responseCode == 200) {
                        userBooking = bookingResponse.responseData!!
                        bindBooking()
                    } else {
                        handleError(bookingResponse?.responseCode, bookingResponse?.responseMessage)
                    }
                }
            }
        })
    }

    /**
     * Stops the countdown so no further ticks touch this activity's views after it is destroyed.
     */
    override fun onDestroy() {
        countDownTimer?.cancel()
        super.onDestroy()
    }

    /**
     * The toolbar home button follows the same route as the back button, including the
     * HomeActivity case.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(menuItem)
    }
}
