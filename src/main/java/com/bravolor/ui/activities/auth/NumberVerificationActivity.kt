/*
 * Handles the code-entry step of phone number verification. onCreate reads the number, country
 * code and origin screen from the intent extras, and setupViews then builds the message, wires the
 * buttons and starts the resend countdown. Next checks the code's length and sends it through
 * verifyOtp. On success the returned user data is saved to prefs and the next screen is chosen
 * from accountStatus and the origin. Resend is locked until the 60-second timer ends, and a
 * successful resendOtp starts the timer again.
 */
package com.bravolor.ui.activities.auth

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.Log
import com.bravolor.ui.activities.HomeActivity
import com.bravolor.ui.activities.vehicle.SelectVehicleActivity
import com.bravolor.ui.base.BaseActivity
import com.bravolor.user.R
import com.bravolor.util.ApiConfig
import com.bravolor.util.AppUtils
import com.bravolor.util.PrefsHelper
import com.google.gson.Gson
import com.network.ApiClient
import com.network.api.UserApi
import com.network.model.ApiResponse
import com.network.model.ContactResponse
import com.network.model.UserMasterResponseData
import kotlinx.android.synthetic.main.activity_number_verification.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NumberVerificationActivity : BaseActivity() {
    /**
     * Created by startResendTimer, which setupViews calls from onCreate, so it exists before
     * onDestroy cancels it. Each successful resend replaces it with a new timer.
     */
    lateinit var resendTimer: CountDownTimer
    /**
     * Set by the countdown's ticks and cleared by its finish. The resend click listener ignores
     * clicks while it is true.
     */
    private var resendInProgress = false
    /**
     * Length of the resend lockout. startResendTimer turns it into 60 * 1000 = 60000 ms.
     */
    private val resendDurationSeconds = 60
    private var mobileNumber = ""
    private var countryCode = ""
    /**
     * Origin screen from the intent. The value "from_profile" makes a successful verification with
     * accountStatus 3 just close this screen.
     */
    private var fromScreen = ""

    /**
     * Set up various views
     */
    private fun setupViews() {
        setUpToolbar(getString(R.string.lbl_mobile_verification))
        // A code stored without a sign gets one, so "91" becomes "+91". The prefixed value is only
        // used in the message text below.
        if (!countryCode.contains("+")) {
            countryCode = "+$countryCode"
        }
        // Reads the JSON that verifyOtp writes under "user_info" on success. It can be null when
        // nothing was saved yet.
        val data = getObjectPref("user_info", UserMasterResponseData::class.java)

        // Only a stored accountStatus of 3 gets the message that includes the number. A missing
        // user_info or accountStatus falls back to the generic text.
        if (data == null || data.accountStatus == null || data.accountStatus!! != 3) {
            textOTPSendMessage.text = getString(R.string.lbl_verification_msg_reg_number)
        } else {
            textOTPSendMessage.text =
                    String.format(getString(R.string.lbl_verification_msg_format),
                            "$countryCode $mobileNumber")
        }

        btnNext.setOnClickListener({
            // An empty string means the code passed. Any other value is the message to show.
            val errorMessage = validateOtp()
            if (errorMessage.isEmpty()) {
                AppUtils.hideKeyboard(this)
                verifyOtp()
            } else {
                showSnackbar(errorMessage)
            }
        })

        btnResend.setOnClickListener({
            if (!isResendInProgress()) {
                resendOtp()
            }
        })
        // Resend starts locked, and only the timer's onFinish unlocks it.
        btnResend.isClickable = false
        startResendTimer()
    }

    /**
     * Validate OTP details
     */
    private fun validateOtp(): String {
        var errorResId: Int = 0
        when {
            // The trimmed length decides the result: "" gives the enter-OTP message, "12" (length
            // 2) gives the valid-OTP message, and "1234" or longer returns an empty string.
            TextUtils.isEmpty(pinView.text.toString().trim()) -> errorResId = R.string.msg_please_enter_otp
            pinView.text.toString().trim().length < 4 -> {
                errorResId = R.string.msg_please_enter_valid_otp
            }
            else -> {
                return ""
            }
        }
        return getString(errorResId)
    }

    /**
     * Start 60 second countdown before OTP can be resent
     */
    private fun startResendTimer() {
        // The grey style and disabled clicks mark the lockout. onFinish restores the theme style
        // and white text.
        btnResend.isClickable = false
        btnResend.setBackgroundResource(R.drawable.bg_btn_gray)
        btnResend.setTextColor(ContextCompat.getColor(this, R.color.font_color_28))

        // Counts 60 seconds in 1000 ms steps, so onTick runs about once a second until onFinish.
        resendTimer = object : CountDownTimer((resendDurationSeconds * 1000).toLong(), 1000) {
            override fun onFinish() {
                setResendInProgress(false)
                btnResend.isClickable = true
                btnResend.setBackgroundResource(R.drawable.bg_btn_theme)
                btnResend.setTextColor(ContextCompat.getColor(this@NumberVerificationActivity,
                        R.color.colorWhite))
                btnResend.text = getString(R.string.lbl_resend)
            }

            override fun onTick(millisUntilFinished: Long) {
                setResendInProgress(true)
                // Whole seconds are rounded down, so 59400 ms left gives 59. A final 0 is skipped,
                // so the label never shows zero before onFinish sets the resend text.
                val seconds = (millisUntilFinished / 1000).toInt()
                if (seconds != 0) {
                    btnResend.text = "Resend In " + seconds.toString()
                }
            }
        }.start()
    }

    /**
     * Resend OTP to same mobile number
     */
    private fun resendOtp() {
        // Returns before any request or progress dialog when AppUtils reports no connection.
        if (!AppUtils.isInternetConnected(this@NumberVerificationActivity, true)) {
            return
        }
        showProgress(this@NumberVerificationActivity)

        val userApi = ApiClient().createService(UserApi::class.java)
        userApi.resendOtp(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, mobileNumber).enqueue(object : Callback<ContactResponse> {
            override fun onFailure(call: Call<ContactResponse>?, t: Throwable?) {
                (t as java.lang.Throwable?)?.printStackTrace()
                // A screen that is closing gets no dialog or snackbar calls.
                if (isFinishing) {
                    return
                }
                dismissProgressDialog()
                showSnackbar("Something went wrong!!!")
            }

            override fun onResponse(call: Call<ContactResponse>?, response: Response<ContactResponse>?) {
                // The dialog is closed before any branch, so every response path ends it.
                dismissProgressDialog()
                if (response!!.isSuccessful) {
                    val apiResponse = response.body()
                    // Only a body responseCode of 200 counts as success. A non-2xx HTTP status
                    // shows the server-issue message.
                    if (apiResponse != null && apiResponse.responseCode != null && apiResponse.responseCode == 200) {
                        showSnackbar(apiResponse.responseMessage)
                        // The countdown locks the button again only after the server accepted the
                        // resend.
                        startResendTimer()
                    } else {
                        // A successful HTTP call whose responseCode is missing or not 200 passes
                        // that code and message on to handleError.
                        handleError(apiResponse?.responseCode, apiResponse?.responseMessage)
                    }
                } else {
                    handleError(null, null)
                }
            }
        })
    }

    /**
     * Verify OTP details to service
     */
    private fun verifyOtp() {
        if (!AppUtils.isInternetConnected(this@NumberVerificationActivity, true)) {
            return
        }
        showProgress(this@NumberVerificationActivity)

        val userApi = ApiClient().createService(UserApi::class.java)
        // Sends the pin as typed, the stored FCM token (null if none was saved) and the device
        // model along with the number. validateOtp has already checked the trimmed length.
        userApi.verifyOtp(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token,
                mobileNumber, pinView.text.toString(), "1", PrefsHelper.getValue<String>(prefs, "pref_fcm_token", null), AppUtils.deviceModel)
                .enqueue(object : Callback<ApiResponse> {
                    // A network failure closes the dialog and shows a generic message, and the
                    // user can press Next again.
                    override fun onFailure(call: Call<ApiResponse>?, t: Throwable?) {
                        Log.e("Error", "onFailure" + t?.message)
                        dismissProgressDialog()
                        showSnackbar("Something went wrong!!!")
                    }

                    override fun onResponse(call: Call<ApiResponse>?, response: Response<ApiResponse>?) {
                        dismissProgressDialog()
                        if (response!!.isSuccessful) {
                            val apiResponse = response.body()
                            if (apiResponse != null && apiResponse.responseCode != null && apiResponse.responseCode == 200) {
                                showToast(apiResponse.responseMessage)
                                val userInfo = Gson()
                                        .toJson(apiResponse.responseData)
                                // Stores the whole response data as JSON under the key setupViews
                                // reads, so a later visit picks its message from the saved
                                // accountStatus.
                                PrefsHelper.putValue(prefs, "user_info", userInfo)
                                PrefsHelper.putValue(prefs, "auth_key", apiResponse.responseData?.authKey)
                                PrefsHelper.putValue(prefs, "user_id", apiResponse.responseData?.userId)

                                val userData = apiResponse.responseData!!
                                // accountStatus 3 opened from the profile just returns to it. Otherwise
                                // HomeActivity is opened and finishAffinity clears the screens
                                // below it in the task.
                                if (userData.accountStatus != null && userData.accountStatus!! == 3) {
                                    if (fromScreen == "from_profile") {
                                        finish()
                                        return
                                    }
                                    val intent = Intent(this@NumberVerificationActivity, HomeActivity::class.java)
                                    startActivity(intent)
                                    finishAffinity()
                                    return
                                }
                                // Any other accountStatus, including null, goes to vehicle
                                // selection marked as coming from sign-up, and only this screen is
                                // finished.
                                startActivity(Intent(this@NumberVerificationActivity,
                                        SelectVehicleActivity::class.java)
                                        .putExtra("from_screen", "signup"))
                                finish()
                            } else {
                                handleError(apiResponse?.responseCode, apiResponse?.responseMessage)
                            }
                        } else {
                            handleError(null, null)
                        }
                    }
                })
    }

    /**
     * Set resend is in progress or not
     */
    fun setResendInProgress(resendInProgress: Boolean) {
        // Written only by the countdown callbacks and read by the resend click listener.
        this.resendInProgress = resendInProgress
    }

    /**
     * Check resend process is going on or not
     */
    fun isResendInProgress(): Boolean {
        return resendInProgress
    }

    fun getFromScreen(): String {
        return fromScreen
    }

    /**
     * On Activity create
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_number_verification)

        val bundle = intent.extras
        if (bundle != null) {
            // Missing extras keep the empty defaults. setupViews must run after these reads
            // because it builds the message from countryCode and mobileNumber.
            mobileNumber = bundle.getString("mobile_number", "")
            countryCode = bundle.getString("country_code", "")
            fromScreen = bundle.getString("from_screen", "")
        }
        setupViews()
    }

    /**
     * On Activity pause hide the keyboard
     */
    override fun onPause() {
        // Hides the keyboard from the pin field while the screen is still in front.
        AppUtils.hideKeyboardFromView(this, pinView)
        super.onPause()
    }

    override fun onDestroy() {
        // A countdown left running would keep updating this closed screen's button.
        resendTimer.cancel()
        super.onDestroy()
    }
}
