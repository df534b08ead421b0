/*
 * Shows and edits the signed-in user's profile: name, email, country code and mobile number. When
 * the view is created, initViews fills the form from the cached "user_info" preference object, and
 * fetchProfile then asks the server for fresh data. The Update button validates the form and sends
 * it through submitProfile. Both network calls store the returned auth key, user id and user JSON
 * in prefs, and open NumberVerificationActivity when the mobile number is still unverified. The
 * Pay button opens the card list.
 */
package com.bravolor.ui.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatButton
import android.telephony.PhoneNumberFormattingTextWatcher
import android.telephony.PhoneNumberUtils
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.bravolor.ui.activities.auth.NumberVerificationActivity
import com.bravolor.ui.activities.stripe.CardListActivity
import com.bravolor.ui.base.BaseFragment
import com.bravolor.user.R
import com.bravolor.util.ApiConfig
import com.bravolor.util.AppUtils
import com.bravolor.util.PrefsHelper
import com.google.gson.Gson
import com.hbb20.CountryCodePicker
import com.network.ApiClient
import com.network.api.UserApi
import com.network.model.ApiResponse
import com.network.model.UserMasterResponseData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyProfileFragment : BaseFragment(), View.OnClickListener {

    private fun initViews() {

        // The watcher inserts separators while the user types and when bindUserData sets the text,
        // so submitProfile strips them before sending.
        requireView().findViewById<EditText>(R.id.editMobileNumber).addTextChangedListener(PhoneNumberFormattingTextWatcher())
        
        // Binding the cached object first shows data straight away, before fetchProfile's response
        // arrives; if the lookup gives null the form stays as laid out.
        val savedUser = getPreferenceObject("user_info", UserMasterResponseData::class.java)
        if (savedUser != null) {
            bindUserData(savedUser)
        }
        
        requireView().findViewById<AppCompatButton>(R.id.btnUpdate).setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btnPay).setOnClickListener(this)
    }

    /**
     * Each field is set only when its value is non-empty, so a missing value never clears text
     * already in the form.
     */
    private fun bindUserData(userInfo: UserMasterResponseData) {
        if (!TextUtils.isEmpty(userInfo.email)) requireView().findViewById<EditText>(R.id.editEmail).setText(userInfo.email)
        if (!TextUtils.isEmpty(userInfo.fullName)) requireView().findViewById<EditText>(R.id.editFullName).setText(userInfo.fullName)
        if (!TextUtils.isEmpty(userInfo.isdCode)) {
            // For example "+91" becomes "91" and then 91 for the picker. A value that is not
            // numeric after removing "+" throws inside the try, which is caught and printed, and
            // the picker keeps its current country.
            val code = userInfo.isdCode.replace("+", "")
            try { requireView().findViewById<CountryCodePicker>(R.id.ccp).setCountryForPhoneCode(code.toInt()) } catch (e: Exception) { e.printStackTrace() }
        }
        if (!TextUtils.isEmpty(userInfo.mobileNumber)) requireView().findViewById<EditText>(R.id.editMobileNumber).setText(userInfo.mobileNumber)
    }

    /**
     * Returns an empty string when the form is valid, otherwise the single message to show. The
     * name is checked before the mobile number, so a blank name such as "  " reports only the name
     * message. Email is not checked here.
     */
    private fun validateInput(): String {
        var returnMsg = ""
        val name = requireView().findViewById<EditText>(R.id.editFullName).text.toString()
        if (name.trim().isEmpty()) {
            returnMsg = getString(R.string.msg_please_enter_full_name)
        } else {
            val number = requireView().findViewById<EditText>(R.id.editMobileNumber).text.toString()
            if (number.trim().isEmpty()) {
                returnMsg = getString(R.string.msg_please_enter_mobile_number)
            }
        }
        return returnMsg
    }

    private fun fetchProfile() {
        if (!AppUtils.isInternetConnected(requireContext(), true)) {
            return
        }

        showProgress(requireContext())
        val userApi = ApiClient().createService(UserApi::class.java)
        // Falls back to an empty auth key when none has been saved yet.
        val authKey = prefs.getString("auth_key", "") as String
        
        val call = userApi.getProfile(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, authKey)

        // Callbacks can arrive after the view is gone or the activity is finishing. Each one
        // returns before touching any view in that case; onFailure still logs first.
        call.enqueue(object : Callback<ApiResponse> {
            override fun onFailure(call: Call<ApiResponse>?, t: Throwable?) {
                Log.e("Error", "onFailure" + t?.message)
                if (view == null || (context as Activity).isFinishing) { return }
                dismissProgressDialog()
                showSnackbar("Something went wrong!!!")
            }

            override fun onResponse(call: Call<ApiResponse>?, response: Response<ApiResponse>?) {
                if (view == null || (context as Activity).isFinishing) { return }
                dismissProgressDialog()
                if (response!!.isSuccessful) {
                    val resp = response.body()
                    if (resp?.responseCode == 200) {
                        val gson = Gson()
                        val json = gson.toJson(resp.responseData)
                        // These prefs must be written before the cached object is read back below,
                        // because that read is what refreshes the form with this response.
                        PrefsHelper.putValue(prefs, "auth_key", resp.responseData?.authKey)
                        PrefsHelper.putValue(prefs, "user_id", resp.responseData?.userId)
                        PrefsHelper.putValue(prefs, "user_info", json)

                        // Mobile number not verified yet
                        if (resp.responseData.mobileVerified == 0) {
                            val intent = Intent(requireContext(), NumberVerificationActivity::class.java)
                            intent.putExtra("mobile_number", resp.responseData.verificationMobileNumber)
                            intent.putExtra("country_code", resp.responseData.verificationCountryCode)
                            intent.putExtra("from_screen", "from_profile")
                            startActivity(intent)
                        }
                        
                        // Rebinds from the value just stored rather than from resp directly, so
                        // the screen shows exactly what later reads of "user_info" will return.
                        val savedUser = getPreferenceObject("user_info", UserMasterResponseData::class.java)
                        if (savedUser != null) bindUserData(savedUser)
                    } else {
                        // Runs for HTTP-successful responses whose code is not 200 or that have
                        // no body. A non-successful HTTP response shows the server-issue message.
                        handleError(resp?.responseCode, resp?.responseMessage)
                    }
                } else handleError(null, null)
            }
        })
    }

    /**
     * Sends the current form with the same nonce, timestamp, token and saved auth key used by
     * fetchProfile. Unlike fetchProfile, a success here shows the server message as a toast and
     * does not rebind the form.
     */
    private fun submitProfile() {
        if (!AppUtils.isInternetConnected(requireContext(), true)) {
            return
        }
        
        showProgress(requireContext())
        val api = ApiClient().createService(UserApi::class.java)
        
        val fullName = requireView().findViewById<EditText>(R.id.editFullName).text.toString().trim()
        val email = requireView().findViewById<EditText>(R.id.editEmail).text.toString().trim()
        // The picker's code has no plus sign, so a selected "44" is sent as "+44".
        val countryCode = "+" + requireView().findViewById<CountryCodePicker>(R.id.ccp).selectedCountryCode
        // Removes the formatting added by the watcher; for example "(555) 123-4567" is sent as
        // "5551234567".
        val mobileNumber = PhoneNumberUtils.stripSeparators(requireView().findViewById<EditText>(R.id.editMobileNumber).text.toString())
        val authKey = prefs.getString("auth_key", "") as String

        val call = api.editProfile(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, authKey, fullName, email, countryCode, mobileNumber, null)

        call.enqueue(object : Callback<ApiResponse> {
            override fun onFailure(call: Call<ApiResponse>?, t: Throwable?) {
                Log.e("Error", "onFailure" + t?.message)
                if (view == null || (context as Activity).isFinishing) { return }
                dismissProgressDialog()
                showSnackbar("Something went wrong!!!")
            }

            override fun onResponse(call: Call<ApiResponse>?, response: Response<ApiResponse>?) {
                if (view == null || (context as Activity).isFinishing) { return }
                dismissProgressDialog()
                if (response!!.isSuccessful) {
                    val resp = response.body()
                    // Only a body whose responseCode is 200 counts as success. A missing body or
                    // any other code goes to handleError with whatever code and message exist.
                    if (resp?.responseCode == 200) {
                        AppUtils.showToast(requireContext(), resp.responseMessage)
                        val gson = Gson()
                        val json = gson.toJson(resp.responseData)
                        PrefsHelper.putValue(prefs, "auth_key", resp.responseData?.authKey)
                        PrefsHelper.putValue(prefs, "user_id", resp.responseData?.userId)
                        PrefsHelper.putValue(prefs, "user_info", json)

                        // Mobile number not verified yet
                        if (resp.responseData.mobileVerified == 0) {
                            val intent = Intent(requireContext(), NumberVerificationActivity::class.java)
                            intent.putExtra("mobile_number", resp.responseData.verificationMobileNumber)
                            intent.putExtra("country_code", resp.responseData.verificationCountryCode)
                            intent.putExtra("from_screen", "from_profile")
                            startActivity(intent)
                        }
                    } else {
                        handleError(resp?.responseCode, resp?.responseMessage)
                    }
                } else handleError(null, null)
            }
        })
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnUpdate -> {
                // The keyboard is hidden before validation, so a snackbar with an error message is
                // not covered by it.
                activity?.let { AppUtils.hideKeyboard(it) }
                val returnMsg = validateInput()
                if (returnMsg.isEmpty()) {
                    submitProfile()
                } else {
                    showSnackbar(returnMsg)
                }
            }
            R.id.btnPay -> {
                // "view_card" is passed as from_screen so CardListActivity knows it was opened
                // from this screen.
                startActivity(Intent(requireContext(),CardListActivity::class.java).putExtra("from_screen", "view_card"))
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_my_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViews needs requireView, so it must run here and not in onCreateView. It runs before
        // fetchProfile so listeners and cached data are in place while the request is in flight.
        initViews()
        fetchProfile()
    }

    /**
     * Adds nothing beyond the base behaviour; the view checks in the network callbacks are what
     * keep late responses from using this destroyed view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }




}
