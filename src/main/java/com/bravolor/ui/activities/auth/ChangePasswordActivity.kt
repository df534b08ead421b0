/*
 * Lets a signed-in user change their password: the save button validates the three fields locally,
 * then sends the current, new and confirm values with the stored auth key to the user API. The
 * activity is its own click listener for the save button and three eye icons, and each icon
 * toggles visibility of its paired field. The asynchronous callback shows the server message and
 * closes the screen on code 200, and otherwise hands the error on or shows a snackbar.
 */
package com.bravolor.ui.activities.auth

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.bravolor.user.R.id as ID
import com.bravolor.ui.base.BaseActivity
import com.bravolor.user.R
import com.bravolor.util.ApiConfig
import com.bravolor.util.AppUtils
import com.network.ApiClient
import com.network.api.UserApi
import com.network.model.ContactResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements View.OnClickListener itself, so onClick dispatches by view id for every view
 * registered in setClickListeners.
 */
class ChangePasswordActivity : BaseActivity(), View.OnClickListener {
    


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        setUpToolbar(getString(R.string.lbl_change_password))

        // Must run after setContentView, because findViewById can only return views from the
        // inflated layout.
        setClickListeners()
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            // Validation runs before any network call, and a non-empty message stops here and is
            // shown instead.
            R.id.btnSave -> {
                AppUtils.hideKeyboard(this)
                val error = checkFields()
                if (!TextUtils.isEmpty(error)) {
                    showSnackbar(error)
                    return
                }
                changePassword()
            }
            // Each eye icon is paired with its own field, so a tap toggles only that field's
            // visibility.
            R.id.imgCurrentPwd -> {
                 togglePasswordVisibility(findViewById(ID.editCurrentPassword), findViewById(ID.imgCurrentPwd))
            }
            R.id.imgNewPwd -> { togglePasswordVisibility(findViewById(ID.editNewPassword), findViewById(ID.imgNewPwd))

            }
            R.id.imgConfirmPwd -> {
                 togglePasswordVisibility(findViewById(ID.editConfirmPass), findViewById(ID.imgConfirmPwd)) }
            else -> {}
        }
    }

    private fun setClickListeners() {
        findViewById<Button>(ID.btnSave).setOnClickListener(this)
        findViewById<ImageView>(ID.imgCurrentPwd).setOnClickListener(this)
        findViewById<ImageView>(ID.imgNewPwd).setOnClickListener(this)
        findViewById<ImageView>(ID.imgConfirmPwd).setOnClickListener(this)
    }

    /**
     * Validates password fields
     * @return Error message or empty string
     */
    private fun checkFields(): String {
        // Checks run in order and the first failure wins: with an empty current field, only that
        // message is shown even if the new passwords also differ. Values are trimmed, so a field
        // of only spaces counts as empty. An empty string means every check passed.
        return when {
            TextUtils.isEmpty(findViewById<EditText>(ID.editCurrentPassword).text.toString().trim()) -> getString(R.string.msg_please_enter_current_password)
            !AppUtils.isValidPassword(findViewById<EditText>(ID.editCurrentPassword).text.toString().trim()) -> getString(R.string.msg_current_password_length)
            TextUtils.isEmpty(findViewById<EditText>(ID.editNewPassword).text.toString().trim()) -> getString(R.string.msg_please_enter_new_password)
            !AppUtils.isValidPassword(findViewById<EditText>(ID.editNewPassword).text.toString().trim()) -> getString(R.string.msg_new_password_length)
            TextUtils.isEmpty(findViewById<EditText>(ID.editConfirmPass).text.toString().trim()) -> getString(R.string.msg_please_enter_confirm_password)
            !AppUtils.isValidPassword(findViewById<EditText>(ID.editConfirmPass).text.toString().trim()) -> getString(R.string.msg_confirm_password_length)
            // The match check comes last, so it runs only once both the new and confirm fields
            // have passed their emptiness and validity checks.
            !AppUtils.isPasswordMatch(findViewById<EditText>(ID.editNewPassword).text.toString().trim(), findViewById<EditText>(ID.editConfirmPass).text.toString().trim()) -> getString(R.string.msg_new_password_and_confirm_password_not_mathcing)
            else -> ""
        }
    }

    /**
     * Calls API to change password
     */
    private fun changePassword() {
        // When offline, returns before any progress dialog is shown, so no dialog is left to
        // dismiss.
        if (!AppUtils.isInternetConnected(this, true)) {
            return
        }

        // The progress dialog shown here is dismissed in every callback path that runs while the
        // activity is not finishing.
        showProgress(this)
        val apiService = ApiClient().createService(UserApi::class.java)
        
        apiService.changePassword(
            ApiConfig.nonce,
            ApiConfig.timestamp,
            ApiConfig.token,
            prefs.getString("auth_key", "") as String,
            findViewById<EditText>(ID.editCurrentPassword).text.toString().trim(),
            findViewById<EditText>(ID.editNewPassword).text.toString().trim(),
            findViewById<EditText>(ID.editConfirmPass).text.toString().trim()
        ).enqueue(object : Callback<ContactResponse> {
            override fun onResponse(call: Call<ContactResponse>?, response: Response<ContactResponse>?) {
                // Skips all UI work if the activity is already closing when the reply arrives.
                if (isFinishing) return
                dismissProgressDialog()
                if (response!!.isSuccessful) {
                    val model = response.body()
                    // Success needs both an HTTP 2xx status and a body responseCode of 200. A 2xx
                    // with any other code, or a null body, goes to handleError with whatever
                    // values the body held.
                    if (model?.responseCode == 200) {
                        dismissProgressDialog()
                        showToast(model.responseMessage)
                        finish()
                        return
                    }
                    handleError(model?.responseCode, model?.responseMessage)
                } else {
                    // Non-2xx replies have no parsed body here, so handleError gets a null code
                    // and message.
                    handleError(null, null)
                }
            }

            // Retrofit calls this for transport or conversion failures, not for HTTP error
            // statuses, which arrive in onResponse.
            override fun onFailure(call: Call<ContactResponse>?, t: Throwable?) {
                if (t != null) {
                    (t as java.lang.Throwable?)?.printStackTrace()
                }
                if (isFinishing) return
                dismissProgressDialog()
                showSnackbar("Something went wrong!!!")
            }
        })
    }
}
