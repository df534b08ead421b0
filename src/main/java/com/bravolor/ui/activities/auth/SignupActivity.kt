/*
 * Sign-up screen that validates the name, email, password and confirmation fields in a fixed
 * order. When all pass, it posts them to the auth API, stores the returned auth key, user id and
 * user info in prefs, and then opens AddNumberActivity. setupViews routes every clickable view to
 * onClick. It also starts an asynchronous push-token lookup whose result is shared with signUp
 * only through the "pref_fcm_token" pref. The terms and privacy links open StaticPageActivity with
 * a page type.
 */
package com.bravolor.ui.activities.auth

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.bravolor.user.R.id as Id
import com.bravolor.ui.activities.StaticPageActivity
import com.bravolor.ui.base.BaseActivity
import com.bravolor.user.R
import com.bravolor.util.ApiConfig
import com.bravolor.util.AppUtils
import com.bravolor.util.PrefsHelper
import com.bravolor.util.PrefsHelper.putValue
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.gson.Gson
import com.network.ApiClient
import com.network.api.AuthApi
import com.network.model.ApiResponse
import java.util.TimeZone
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The activity is its own click listener, so the button, the two eye icons and the two links all
 * arrive in onClick and are told apart by view id.
 */
class SignupActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)

        setupViews()
    }

    private fun setupViews() {
        setUpToolbar(getString(R.string.sign_up))
        // OR-ing in the underline flag keeps whatever paint flags the view already had, and only
        // adds underlining to the link text.
        findViewById<TextView>(Id.textTermsCondition).paintFlags =
            findViewById<TextView>(Id.textTermsCondition).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        findViewById<TextView>(Id.textPrivacyPolicy).paintFlags =
            findViewById<TextView>(Id.textPrivacyPolicy).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        findViewById<Button>(Id.btnSignUp).setOnClickListener(this)
        findViewById<ImageView>(Id.imgCurrentPwd).setOnClickListener(this)
        findViewById<ImageView>(Id.imgConfirmPwd).setOnClickListener(this)
        findViewById<TextView>(Id.textTermsCondition).setOnClickListener(this)
        findViewById<TextView>(Id.textPrivacyPolicy).setOnClickListener(this)

        // Only success is handled here. If the lookup fails, nothing is written to the pref.
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(object : OnSuccessListener<InstanceIdResult> {
            override fun onSuccess(instanceIdResult: InstanceIdResult) {
                val newToken = instanceIdResult.token
                PrefsHelper.getPrefs(this@SignupActivity).putValue("pref_fcm_token", newToken)
                Log.e("newToken", newToken)
            }
        })
    }

    // Returns the first validation error message, or an empty string when all inputs are valid.
    private fun validateInputs(): String {
        // Checks return on the first failure, so with an empty name and a bad email only the name
        // message is shown. Text is trimmed first, so a whitespace-only field counts as empty.
        if (TextUtils.isEmpty(findViewById<EditText>(Id.editFullName).text.toString().trim())) {
            return getString(R.string.msg_please_enter_full_name)
        }
        if (TextUtils.isEmpty(findViewById<EditText>(Id.editEmail).text.toString().trim())) {
            return getString(R.string.msg_please_enter_email_address)
        }
        // This check takes the EditText itself rather than trimmed text, unlike the other checks.
        if (!AppUtils.isValidEmail(findViewById<EditText>(Id.editEmail))) {
            return getString(R.string.msg_please_enter_valid_email_address)
        }
        if (TextUtils.isEmpty(findViewById<EditText>(Id.editPassword).text.toString().trim())) {
            return getString(R.string.msg_please_enter_password)
        }

        if (!AppUtils.isValidPassword(findViewById<EditText>(Id.editPassword).text.toString().trim())) {
            return getString(R.string.msg_password_length)
        }
        if (TextUtils.isEmpty(findViewById<EditText>(Id.editConfirmPassword).text.toString().trim())) {
            return getString(R.string.msg_please_enter_confirm_password)
        }
        // The confirm field must pass the same password rule on its own before the two fields are
        // compared.
        if (!AppUtils.isValidPassword(findViewById<EditText>(Id.editConfirmPassword).text.toString().trim())) {
            return getString(R.string.msg_confirm_password_length)
        }


        // Both sides are trimmed, so values that differ only by surrounding spaces match. signUp
        // also sends the trimmed password.
        if (!AppUtils.isPasswordMatch(
                findViewById<EditText>(Id.editPassword).text.toString().trim(),
                findViewById<EditText>(Id.editConfirmPassword).text.toString().trim())
        ) {
            return getString(R.string.msg_password_and_confirm_password_not_mathcing)
        }
        // An empty string is the success signal that onClick checks.
        return ""
    }

    private fun openStaticPage(title: String, pageType: String) {
        val intent = Intent(this, StaticPageActivity::class.java)
        intent.putExtra("title", title)
        intent.putExtra("page_type", pageType)
        startActivity(intent)
    }

    override fun onClick(v: View?) {
        // Ids not listed here fall through the when and do nothing.
        when (v!!.id) {
            R.id.btnSignUp -> {
                val error = validateInputs()
                if (error.isEmpty()) {
                    signUp()
                } else {
                    showSnackbar(error)
                }
            }
            R.id.imgCurrentPwd ->
                togglePasswordVisibility(findViewById<EditText>(Id.editPassword), findViewById(Id.imgCurrentPwd))
            R.id.imgConfirmPwd ->
                togglePasswordVisibility(
                    findViewById<EditText>(Id.editConfirmPassword),
                    findViewById(Id.imgConfirmPwd)
                )
            // The slug strings reach StaticPageActivity under the "page_type" extra, and the
            // localized label goes under "title".
            R.id.textTermsCondition -> openStaticPage(
                getString(R.string.lbl_terms_and_condition),
                "terms-and-conditions"
            )
            R.id.textPrivacyPolicy -> openStaticPage(getString(R.string.lbl_privacy_policy), "privacy-policy")
        }
    }

    /**
     * Sends the token saved by the listener in setupViews; none is sent if that lookup has not
     * succeeded by the time sign-up runs.
     */
    private fun signUp() {
        // If this check fails, sign-up stops before the progress dialog is shown, so there is
        // nothing to dismiss.
        if (!AppUtils.isInternetConnected(this, true)) return
        showProgress(this)
        val api = ApiClient().createService(AuthApi::class.java)
        // Arguments are positional and must follow the order of AuthApi.signUp. The time zone is
        // sent as the device's default zone id, such as "Europe/Paris".
        val call = api.signUp(
            ApiConfig.nonce,
            ApiConfig.timestamp,
            ApiConfig.token,
            findViewById<EditText>(Id.editFullName).text.toString().trim(),
            findViewById<EditText>(Id.editEmail).text.toString().trim(),
            findViewById<EditText>(Id.editPassword).text.toString().trim(),
            "1",
            null,
            TimeZone.getDefault().id,
            prefs.getString("pref_fcm_token", null)
        )
        // The call runs asynchronously. Both callbacks dismiss the progress dialog before showing
        // any result.
        call.enqueue(object : Callback<ApiResponse> {
            override fun onFailure(call: Call<ApiResponse>?, t: Throwable?) {
                Log.e("Error", "onFailure" + t?.message)
                dismissProgressDialog()
                showSnackbar("Something went wrong!!!")
            }

            override fun onResponse(call: Call<ApiResponse>?, response: Response<ApiResponse>?) {
                dismissProgressDialog()
                // An HTTP success alone is not enough: the body must also be non-null and carry
                // responseCode 200. Otherwise its code and message go to handleError, while an
                // HTTP-level failure passes nulls.
                if (response!!.isSuccessful) {
                    val apiResponse = response.body()
                    if (apiResponse != null && apiResponse.responseCode == 200) {
                        // The whole responseData object is stored as JSON under "user_info", and
                        // authKey and userId are also saved as separate keys.
                        val userMasterString = Gson().toJson(apiResponse.responseData)
                        prefs.putValue("auth_key", apiResponse.responseData?.authKey)
                        prefs.putValue("user_id", apiResponse.responseData?.userId)
                        prefs.putValue("user_info", userMasterString)
                        // The activity is not finished here, so pressing back from
                        // AddNumberActivity returns to this form.
                        startActivity(Intent(this@SignupActivity, AddNumberActivity::class.java))
                    } else {
                        handleError(apiResponse?.responseCode, apiResponse?.responseMessage)
                    }
                } else {
                    handleError(null, null)
                }
            }
        })
    }
}
