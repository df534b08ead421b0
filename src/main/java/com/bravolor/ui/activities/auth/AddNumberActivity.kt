/*
 * Collects a mobile number, sends it with the stored auth key to the server, and on success opens
 * NumberVerificationActivity with the number and the country code. onCreate reads the optional
 * "mobile_number" and "country_code" extras, which prefill the input field and the country picker.
 * The Next button checks only that the field is not blank. sendVerificationCode then strips
 * formatting separators, prefixes the picker's code with "+", and enqueues the request. Its
 * callback dismisses the progress dialog and either navigates or passes the body's code and
 * message to handleError.
 */
package com.bravolor.ui.activities.auth

import android.content.Intent
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.telephony.PhoneNumberUtils
import android.util.Log
import android.view.View
import com.bravolor.ui.base.BaseActivity
import com.bravolor.user.R
import com.bravolor.util.ApiConfig
import com.bravolor.util.AppUtils
import com.network.ApiClient
import com.network.api.UserApi
import com.network.model.ContactResponse
import kotlinx.android.synthetic.main.activity_add_number.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddNumberActivity : BaseActivity() {

    private var prefilledCountryCode = ""
    private var prefilledNumber = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_number)
        val extras = intent.extras
        if (extras != null) {
            prefilledNumber = extras.getString("mobile_number", "")
            prefilledCountryCode = extras.getString("country_code", "")
        }
        setupViews()
    }

    private fun setupViews() {
        setUpToolbar(getString(R.string.lbl_add_number))
        // The toolbar shows no up arrow, so it offers no way back from this screen.
        getActionBarCompat()!!.setDisplayHomeAsUpEnabled(false)
        getActionBarCompat()!!.setDisplayShowHomeEnabled(false)
        btnNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val errorMsg = validateMobileNumber()
                if (errorMsg.isEmpty()) {
                    AppUtils.hideKeyboard(this@AddNumberActivity)
                    sendVerificationCode()
                } else {
                    showSnackbar(errorMsg)
                }
            }
        })
        if (prefilledCountryCode.isNotEmpty()) {
            // The extra may carry a leading plus, so "+44" becomes 44 for the picker. A
            // non-numeric value throws and is caught, which leaves the picker on its current
            // country.
            val code = prefilledCountryCode.replace("+", "")
            try {
                ccp.setCountryForPhoneCode(code.toInt())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The watcher is attached before the prefilled text is set, so that text is formatted as
        // well.
        editMobileNumber.addTextChangedListener(PhoneNumberFormattingTextWatcher())
        if (prefilledNumber.isNotEmpty()) {
            editMobileNumber.setText(prefilledNumber)
        }
    }

    private fun validateMobileNumber(): String {
        val number = editMobileNumber.text.toString()
        // Only blankness is checked. An empty result means valid, and the click listener relies on
        // that.
        return if (number.trim().isEmpty()) {
            getString(R.string.msg_please_enter_mobile_number)
        } else {
            ""
        }
    }

    private fun sendVerificationCode() {
        if (!AppUtils.isInternetConnected(this, true)) {
            return
        }
        showProgress(this)
        val userApi = ApiClient().createService(UserApi::class.java)
        val countryCode = "+" + ccp.selectedCountryCode
        // Removes the separators inserted by the formatting watcher, so "(555) 123-4567" is sent
        // as "5551234567".
        val mobileNumber = PhoneNumberUtils.stripSeparators(editMobileNumber.text.toString())
        // If no auth key was saved, an empty string is sent.
        val authKey = prefs.getString("auth_key", "") as String
        val call = userApi.addMobileNumber(
            ApiConfig.nonce,
            ApiConfig.timestamp,
            ApiConfig.token,
            authKey,
            countryCode,
            mobileNumber
        )
        call.enqueue(object : Callback<ContactResponse> {
            override fun onFailure(call: Call<ContactResponse>?, t: Throwable?) {
                Log.e("Error", "onFailure" + t?.message)
                if (isFinishing) return
                dismissProgressDialog()
                showSnackbar("Something went wrong!!!")
            }
            override fun onResponse(call: Call<ContactResponse>?, response: Response<ContactResponse>?) {
                if (isFinishing) return
                dismissProgressDialog()
                if (response!!.isSuccessful) {
                    val body = response.body()
                    // Success needs both an HTTP 2xx status and responseCode 200. Any other body
                    // code, or a null body, goes to handleError.
                    if (body != null && body!!.responseCode == 200) {
                        showSnackbar(body!!.responseMessage)
                        val intent = Intent(
                            this@AddNumberActivity,
                            NumberVerificationActivity::class.java
                        )
                        intent.putExtra(
                            "mobile_number",
                            PhoneNumberUtils.stripSeparators(
                                editMobileNumber.text.toString()
                            )
                        )
                        // Passed as the picker returns it, without the "+" that was added for the
                        // request, so "44" rather than "+44".
                        intent.putExtra("country_code", ccp.selectedCountryCode)
                        startActivity(intent)
                        return
                    }
                    handleError(body?.responseCode, body?.responseMessage)
                } else {
                    handleError(null, null)
                }
            }
        })
    }
}
