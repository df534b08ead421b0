/*
 * Takes payment for a parking booking, either a new booking or an extension of an existing one, by
 * saved card or by PayPal through Braintree. The extras set fromScreen, which picks the mode:
 * "booking_add" shows the booking's own price, and any other value fetches an extension quote and
 * keeps its total in extendAmount. A card chosen in CardListActivity, or a PayPal nonce, goes to
 * submitBookingPayment or submitExtendPayment with gateway type 1 or 2. The server's response code
 * then decides whether a success dialog, a redirect home or a refreshed price follows. Leaving the
 * screen for a new booking sends a cancel request.
 */
package com.bravolor.ui.activities.booking

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bravolor.events.BookingEvent
import com.bravolor.events.EventType
import com.bravolor.model.BookingRequestData
import com.bravolor.ui.activities.HomeActivity
import com.bravolor.ui.activities.stripe.CardListActivity
import com.bravolor.ui.base.BaseActivity
import com.bravolor.user.R
import com.bravolor.util.ApiConfig
import com.bravolor.util.AppUtils
import com.bravolor.util.DateFormats
import com.braintreepayments.api.BraintreeFragment
import com.braintreepayments.api.PayPal
import com.braintreepayments.api.exceptions.InvalidArgumentException
import com.braintreepayments.api.interfaces.BraintreeCancelListener
import com.braintreepayments.api.interfaces.BraintreeErrorListener
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener
import com.braintreepayments.api.models.PayPalRequest
import com.braintreepayments.api.models.PaymentMethodNonce
import com.network.ApiClient
import com.network.api.BookingApi
import com.network.model.UserBookingResponse
import com.network.model.ContactResponse
import com.network.model.StringDataResponse
import com.network.model.UserBookingExtendResponse
import com.network.model.UserBookingExtendResponseData
import com.network.model.UserBookingResponseData
import com.network.model.UserCardResponseData
import kotlinx.android.synthetic.main.activity_payment_method.*
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Registered as the Braintree error and cancel listener, and receives the PayPal nonce through
 * onPaymentMethodNonceCreated. As the click listener it handles the two payment option rows.
 */
class PaymentMethodActivity : BaseActivity(), View.OnClickListener, BraintreeCancelListener, BraintreeErrorListener, PaymentMethodNonceCreatedListener {

    /**
     * The booking being paid. A 202 reply replaces it with server data. Its id, unit type, price
     * fields and parking spot are read from here.
     */
    private var bookingResponse: UserBookingResponseData? = null
    /**
     * Carries parkingForTime for extension quotes and payments. A null userBookingResponseData
     * marks a new booking, which back navigation cancels.
     */
    private lateinit var bookingRequestData: BookingRequestData

    /**
     * Created only after a client token arrives. startPayPalRequest checks isInitialized, so a
     * failed setup sends no PayPal request on a first attempt.
     */
    private lateinit var braintreeFragment: BraintreeFragment
    /**
     * Mode switch, read with !! in most methods. A value containing "booking_add" means a new
     * booking, and one containing "booking_extend" routes payments to the extend endpoint.
     */
    private var fromScreen: String? = null
    /**
     * Total from the last extension quote. It stays null until showExtendDetails runs, and it is
     * the amount sent to PayPal when extending.
     */
    private var extendAmount: Float? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_method)
        val bundle = intent.extras
        // Fields are filled only when extras exist. initViews then reads fromScreen with !!, so
        // the launching screen must supply from_screen.
        if (bundle != null) run {
            bookingResponse = bundle.getParcelable("booking_data")
            bookingRequestData = bundle.getParcelable("booking_request_data")
            fromScreen = bundle.getString("from_screen")
        }
        initViews()
    }

    private fun initViews() {
        setUpToolbar(getString(R.string.activity_lbl_payment_method))
        llCreditCard.setOnClickListener(this)
        llPaypal.setOnClickListener(this)
        populateBookingDetails()
    }


    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // Request code 5 is the one onActivityResult checks for a picked card, and the
            // from_screen extra tells the card list to act as a picker.
            R.id.llCreditCard -> startActivityForResult(Intent(this, CardListActivity::class.java).putExtra("from_screen", "select_card"), 5)
            R.id.llPaypal -> {
                initBraintree()
            }
        }
    }

    /**
     * Fetches a Braintree client token from the backend, builds the BraintreeFragment from it and
     * then starts PayPal. The progress shown again before the fragment is created stays up until
     * onPaymentMethodNonceCreated, onError or onCancel dismisses it.
     */
    private fun initBraintree() {
        if (!AppUtils.isInternetConnected(this, true)) return
        showProgress(this, "")
        val bookingApi = ApiClient().createService(BookingApi::class.java)
        val authKey = prefs.getString("auth_key", "") as String

        bookingApi.getBraintreeToken(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, authKey).enqueue(object : Callback<StringDataResponse?> {
            // A network failure only hides the progress; no message is shown, and the user can tap
            // PayPal again.
            override fun onFailure(call: Call<StringDataResponse?>?, t: Throwable?) {
                Log.e("Error", "onFailure" + t?.message)
                dismissProgressDialog()
                if (isFinishing) {
                    return
                }
            }

            override fun onResponse(call: Call<StringDataResponse?>?, response: Response<StringDataResponse?>?) {
                // The activity may have finished while the request ran, and its views and dialogs
                // are then left alone.
                if (isFinishing) {
                    return
                }
                dismissProgressDialog()
                if (response!!.isSuccessful) {
                    val res = response.body()
                    // Only a body with code 200 starts PayPal; a successful HTTP reply with no body
                    // goes to handleError.
                    if (res != null && res.responseCode == 200) {
                        try {
                            showProgress(this@PaymentMethodActivity, "")
                            braintreeFragment = BraintreeFragment.newInstance(this@PaymentMethodActivity, res.responseData)

                            braintreeFragment.addListener(this@PaymentMethodActivity as BraintreeErrorListener)
                            braintreeFragment.addListener(this@PaymentMethodActivity as BraintreeCancelListener)
                        } catch (e: InvalidArgumentException) {
                            dismissProgressDialog()
                            e.printStackTrace()
                        }
                        // Runs even when fragment creation threw. The isInitialized check inside
                        // then makes it a no-op if no fragment was ever created.
                        startPayPalRequest()
                    } else {
                        handleError(res?.responseCode, res?.responseMessage)
                    }


                }
            }


        })


    }


    /**
     * Launches the PayPal flow on the fragment. The result comes back asynchronously through the
     * listener methods below.
     */
    fun startPayPalRequest() {
        if (this::braintreeFragment.isInitialized) {

            // Unit type 3 asks for a billing agreement with no amount. Every other type asks for a
            // one-time "authorize" payment of totalParkingAmount, or of the quoted extension amount
            // when extending. Both are in CAD.
            if (bookingResponse?.parkingUnitType == 3) {
                // Subscription
                val request = PayPalRequest()
                        .currencyCode("CAD")
                        .billingAgreementDescription("Your agreement description")

                PayPal.requestBillingAgreement(braintreeFragment, request)
            } else {
                // One Time Payment
                val request = PayPalRequest((if (fromScreen!!.contains("booking_extend")) extendAmount else bookingResponse?.totalParkingAmount).toString())
                        .currencyCode("CAD")
                        .intent("authorize")

                PayPal.requestOneTimePayment(braintreeFragment, request)
            }
        }
    }

    /**
     * Receives the PayPal nonce and forwards it with gateway type 2 and no card id, to the
     * extension or booking endpoint according to fromScreen. An empty nonce only hides the
     * progress.
     */
    override fun onPaymentMethodNonceCreated(paymentMethodNonce: PaymentMethodNonce) {
        val nonce = paymentMethodNonce.nonce
        dismissProgressDialog()
        if (!TextUtils.isEmpty(nonce)) {
            // Use the nonce here
            Log.e("Nonce", "nonce received")
            if (fromScreen!!.contains("booking_extend")) {
                submitExtendPayment(null, 2, nonce)
            } else {
                submitBookingPayment(null, 2, nonce)
            }

        }

    }

    /**
     * Braintree errors hide the progress. A message is shown only when the exception carries one.
     */
    override fun onError(error: Exception?) {
        dismissProgressDialog()
        if (error != null && error.message != null)
            showSnackbar(error.message!!)
    }

    override fun onCancel(requestCode: Int) {
        dismissProgressDialog()
        showSnackbar("PayPal payment cancelled")
    }

    /**
     * Handles a card chosen in CardListActivity: its userCardId is sent with gateway type 1 and no
     * nonce. Other request codes, cancelled picks and results without a "data" extra do nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            data!!

            if (data.hasExtra("data")) {
                val cardData = data.getParcelableExtra<UserCardResponseData>("data")
                if (fromScreen!!.contains("booking_extend")) {
                    submitExtendPayment(cardData.userCardId, 1, null)
                } else {
                    submitBookingPayment(cardData.userCardId, 1, null)
                }
            }

        }
    }

    /**
     * Pays to extend the booking by bookingRequestData.parkingForTime, with either a card id (type
     * 1) or a PayPal nonce (type 2). The reply's responseCode selects the outcome: 200 shows the
     * success dialog, 201 sends the user home after confirmation, 202 adopts the returned booking
     * and re-quotes, and any other code goes to handleError. A non-2xx HTTP reply only hides the
     * progress.
     */
    private fun submitExtendPayment(userCardId: Int?, paymentGatewayType: Int, nonce: String?) {
        if (!AppUtils.isInternetConnected(this, true)) return
        showProgress(this, "")
        val bookingApi = ApiClient().createService(BookingApi::class.java)
        val authKey = prefs.getString("auth_key", "") as String
        // Requires a loaded booking, because the id is read with !!.
        val bookingId = bookingResponse?.userBookingId!!
        bookingApi.extendBooking(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, authKey, bookingId, bookingRequestData.parkingForTime, paymentGatewayType, userCardId, nonce).enqueue(object : Callback<UserBookingResponse?> {
            override fun onFailure(call: Call<UserBookingResponse?>?, t: Throwable?) {
                Log.e("Error", "onFailure" + t?.message)
                dismissProgressDialog()
                if (isFinishing) {
                    return
                }
                showSnackbar("Something went wrong!!!")
            }

            override fun onResponse(call: Call<UserBookingResponse?>?, response: Response<UserBookingResponse?>?) {
                if (isFinishing) {
                    return
                }
                dismissProgressDialog()
                if (response!!.isSuccessful) {
                    val res = response.body()
                    val responseCode = res?.responseCode

                    if (responseCode == 200) {
                        showPaymentDoneDialog(res)
                    } else if (responseCode == 201) {
                        AppUtils.showConfirmDialog(this@PaymentMethodActivity, getString(R.string.app_name), res!!.responseMessage, DialogInterface.OnClickListener { dialog, which ->
                            val intent = Intent(this@PaymentMethodActivity, HomeActivity::class.java)
                            // Clearing the task leaves HomeActivity as the only screen, so back
                            // cannot return to this payment.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            startActivity(intent)
                            finish()

                        })
                    } else if (responseCode == 202) {
                        AppUtils.showConfirmDialog(this@PaymentMethodActivity, getString(R.string.app_name), res!!.responseMessage, DialogInterface.OnClickListener { dialog, which ->
                            bookingResponse = res.responseData
                            fetchBookingData()
                        })
                    } else {
                        handleError(responseCode, res?.responseMessage)
                    }

                }
            }


        })
    }

    /**
     * Pays for a new booking. It shares the request shape and the response-code handling of
     * submitExtendPayment, except that a 202 reply re-renders the booking details instead of
     * re-quoting.
     */
    private fun submitBookingPayment(userCardId: Int?, paymentGatewayType: Int, nonce: String?) {
        if (!AppUtils.isInternetConnected(this, true)) return
        showProgress(this, "")
        val bookingApi = ApiClient().createService(BookingApi::class.java)
        val authKey = prefs.getString("auth_key", "") as String
        val bookingId = bookingResponse?.userBookingId!!
        bookingApi.payBooking(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, authKey, bookingId, paymentGatewayType, userCardId, nonce).enqueue(object : Callback<UserBookingResponse?> {
            override fun onFailure(call: Call<UserBookingResponse?>?, t: Throwable?) {
                Log.e("Error", "onFailure" + t?.message)
                dismissProgressDialog()
                if (isFinishing) {
                    return
                }
                showSnackbar("Something went wrong!!!")
            }

            override fun onResponse(call: Call<UserBookingResponse?>?, response: Response<UserBookingResponse?>?) {
                if (isFinishing) {
                    return
                }
                dismissProgressDialog()
                if (response!!.isSuccessful) {
                    val res = response.body()
                    val responseCode = res?.responseCode

                    if (responseCode == 200) {
                        showPaymentDoneDialog(res)
                    } else if (responseCode == 201) {
                        AppUtils.showConfirmDialog(this@PaymentMethodActivity, getString(R.string.app_name), res!!.responseMessage, DialogInterface.OnClickListener { dialog, which ->
                            val intent = Intent(this@PaymentMethodActivity, HomeActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            startActivity(intent)
                            finish()

                        })
                    } else if (responseCode == 202) {
                        AppUtils.showConfirmDialog(this@PaymentMethodActivity, getString(R.string.app_name), res!!.responseMessage, DialogInterface.OnClickListener { dialog, which ->
                            bookingResponse = res.responseData
                            populateBookingDetails()
                        })
                    } else {
                        handleError(responseCode, res?.responseMessage)
                    }
                }
            }
        })
    }

    /**
     * Runs for both the system back key and the toolbar home button. finish is called right away,
     * so the cancel request completes after the screen is gone.
     */
    override fun onBackPressed() {
        // A new booking that is left unpaid gets cancelled
        if (bookingRequestData.userBookingResponseData == null) {
            cancelBooking(bookingResponse?.userBookingId)
        }
        finish()
    }

    /**
     * Cancels the booking on the server. On code 200 it posts a DELETE BookingEvent on the default
     * EventBus so that subscribed screens can react. The id is read with !!, so a booking must be
     * present.
     */
    private fun cancelBooking(userBookingId: Int?) {
        if (!AppUtils.isInternetConnected(this, true)) return
        val bookingApi = ApiClient().createService(BookingApi::class.java)
        val bookingId = userBookingId!!
        val authKey = prefs.getString("auth_key", "") as String
        bookingApi.cancelBooking(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, authKey, bookingId).enqueue(object : Callback<ContactResponse?> {
            override fun onFailure(call: Call<ContactResponse?>?, t: Throwable?) {
                Log.e("Error", "onFailure" + t?.message)
                dismissProgressDialog()
                if (isFinishing) {
                    return
                }
            }

            override fun onResponse(call: Call<ContactResponse?>?, response: Response<ContactResponse?>?) {
                // Back finishes the screen right after the request, so the event goes out even
                // then; only the snackbar is skipped once the activity is finishing.
                if (response!!.isSuccessful) {
                    val cancelResponse = response.body()
                    if (cancelResponse?.responseCode == 200) {
                        val event = BookingEvent(EventType.DELETE, null)
                        EventBus.getDefault().post(event)
                        if (!isFinishing) showSnackbar(cancelResponse.responseMessage)
                    } else {
                        handleError(cancelResponse?.responseCode, cancelResponse?.responseMessage)
                    }
                }
            }
        })
    }

    /**
     * Home is routed through onBackPressed, so the toolbar arrow cancels an unpaid new booking the
     * same way as the back key.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item!!.itemId

        if (id == android.R.id.home) {
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * For a new booking, fills the price rows straight from bookingResponse, whose rate, duration,
     * total and fee are read with !!. In any other mode it takes the booking from
     * bookingRequestData and asks the server for an extension quote, which showExtendDetails
     * renders.
     */
    fun populateBookingDetails() {
        if (fromScreen!!.contains("booking_add")) {
            val durationUnit = getDurationText(bookingResponse?.parkingUnitType)
            textPlanType.text = String.format(getString(R.string.per_duration_unit_format), durationUnit)
            textVehicleNumber.text = bookingResponse?.vehicleDetail?.plateNumber
            textCostPerUnitLabel.text = String.format(getString(R.string.cost_per_duration_unit_format), durationUnit)
            textCostPerUnit.text = formatPrice(bookingResponse?.parkingRate!!, DateFormats.fixedDecimalFormat)
            tvParkingForTimeLabel.text = String.format(getString(R.string.total_duration_unit_format), pluralize(bookingResponse?.parkingForTime!!, durationUnit))
            tvParkingForTime.text = DateFormats.decimalFormat.format(bookingResponse?.parkingForTime)
            textTotalCost.text = formatPrice(bookingResponse?.totalParkingAmount!!, DateFormats.fixedDecimalFormat)
            tvConvenienceFee.text = formatPrice(bookingResponse?.convenienceFee!!, DateFormats.fixedDecimalFormat)

        } else {
            // Outside booking_add the booking comes from the request data, and !! requires the
            // launching screen to supply it.
            bookingResponse = bookingRequestData.userBookingResponseData!!

            if (bookingResponse != null) run { fetchBookingData() }
        }


    }

    /**
     * Requests the price of extending the booking by bookingRequestData.parkingForTime. On code
     * 200 the quote fills the same views that the new-booking path uses.
     */
    private fun fetchBookingData() {
        if (!AppUtils.isInternetConnected(this, true)) return
        showProgress(this, "")
        val bookingApi = ApiClient().createService(BookingApi::class.java)
        val authKey = prefs.getString("auth_key", "") as String
        val bookingId = bookingResponse?.userBookingId!!
        bookingApi.getExtendQuotation(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, authKey, bookingId, bookingRequestData.parkingForTime).enqueue(object : Callback<UserBookingExtendResponse?> {
            override fun onFailure(call: Call<UserBookingExtendResponse?>?, t: Throwable?) {
                Log.e("Error", "onFailure" + t?.message)
                dismissProgressDialog()

                if (isFinishing) {
                    return
                }
                showSnackbar("Something went wrong!!!")
            }

            override fun onResponse(call: Call<UserBookingExtendResponse?>?, response: Response<UserBookingExtendResponse?>?) {
                if (isFinishing) {
                    return
                }
                dismissProgressDialog()

                if (response!!.isSuccessful) {
                    val res = response.body()
                    if (res != null && res.responseCode == 200) {
                        showExtendDetails(res.responseData)
                    } else {
                        // A successful HTTP reply with no body reaches this branch with no
                        // message.
                        handleError(res?.responseCode, res?.responseMessage)
                    }
                }
            }


        })
    }

    /**
     * Fills the price rows from an extension quote, taking the unit from extendUnitType rather
     * than from the booking's own unit. Storing totalExtendAmount in extendAmount is what lets a
     * later PayPal payment charge the quoted total. The rate, total and fee are read with !!.
     */
    private fun showExtendDetails(data: UserBookingExtendResponseData?) {
        val durationUnit = getDurationText(data?.extendUnitType)
        textPlanType.text = String.format(getString(R.string.per_duration_unit_format), durationUnit)
        textVehicleNumber.text = bookingResponse?.vehicleDetail?.plateNumber
        textCostPerUnitLabel.text = String.format(getString(R.string.cost_per_duration_unit_format), durationUnit)
        textCostPerUnit.text = formatPrice(data!!.extendRate!!, DateFormats.fixedDecimalFormat)
        tvParkingForTimeLabel.text = String.format(getString(R.string.total_extended_duration_unit_format), pluralize(bookingRequestData.parkingForTime, durationUnit))
        tvParkingForTime.text = DateFormats.decimalFormat.format(data.extendForTime)
        textTotalCost.text = formatPrice(data.totalExtendAmount!!, DateFormats.fixedDecimalFormat)
        extendAmount = data.totalExtendAmount
        tvConvenienceFee.text = formatPrice(data.convenienceFee!!, DateFormats.fixedDecimalFormat)
    }

    /**
     * Shows a full-width, non-cancelable success dialog with the server message, so the user
     * leaves only through its close icon or the directions row.
     */
    fun showPaymentDoneDialog(res: UserBookingResponse?) {
        val dialog = Dialog(this@PaymentMethodActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialog_payment_done)
        val lp = WindowManager.LayoutParams()
        val window: Window = dialog.window
        lp.copyFrom(window.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = lp
        val imgCancel = dialog.findViewById(R.id.imgCancel) as ImageView
        val llGetDirection = dialog.findViewById(R.id.llGetDirection) as LinearLayout
        val textMessage = dialog.findViewById(R.id.textMessage) as TextView
        textMessage.text = res?.responseMessage
        imgCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // For a new booking, the close icon opens the booking's details, and
                // finishAffinity finishes this activity and those below it in the task. Otherwise
                // the paid booking is returned to the caller as RESULT_OK under "data". With no
                // fromScreen the dialog is only dismissed.
                if (fromScreen != null) {
                    if (fromScreen!!.contains("booking_add")) {
                        val intent = Intent(this@PaymentMethodActivity, BookingHistoryDetailsActivity::class.java)
                        intent.putExtra("data_id", res?.responseData?.userBookingId)
                        intent.putExtra("from_screen", fromScreen)
                        startActivity(intent)
                        finishAffinity()
                    } else {
                        val bundle = Bundle()
                        bundle.putParcelable("data", res?.responseData)
                        val intent = Intent()
                        intent.putExtras(bundle)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                }
                dialog.dismiss()
            }
        })
        llGetDirection.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The dialog is not dismissed here, so it is still showing when the user returns
                // from navigation.
                navigateToParking()
            }
        })

        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Opens turn-by-turn navigation in Google Maps to the booked spot, using bookingResponse
     * rather than the payment reply. A spot at 43.65, -79.38 becomes
     * google.navigation:q=43.65,-79.38. Without a latitude, or without the Maps app installed, a
     * snackbar explains why instead.
     */
    private fun navigateToParking() {
        val message: String
        val parkingSpotDetail = bookingResponse?.parkingSpotDetail
        if (parkingSpotDetail != null && parkingSpotDetail.latitude != null) {
            val gmmIntentUri = Uri.parse("google.navigation:q=" + parkingSpotDetail.latitude + "," + parkingSpotDetail.longitude)
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            mapIntent.setPackage("com.google.android.apps.maps")
            // resolveActivity returns null when no installed activity in that package handles the
            // intent.
            if (mapIntent.resolveActivity(packageManager) != null) {
                startActivity(mapIntent)
                return
            } else
                message = getString(R.string.msg_install_google_map)
        } else
            message = getString(R.string.msg_missing_parking_location)
        showSnackbar(message)
    }
}
