/*
 * Collects an email address, optionally prefilled from the "data" intent extra, checks it locally
 * and asks the auth API to send a password reset. The reset button drives the flow: validation
 * first, then an internet check, a progress dialog and an asynchronous call. On code 200 the
 * callback shows the server message and closes the screen, and otherwise it reports the error.
 */
package com.bravolor.ui.activities.auth

import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import com.bravolor.user.R.id as ID
import com.bravolor.ui.base.BaseActivity
import com.bravolor.user.R
import com.bravolor.util.ApiConfig
import com.bravolor.util.AppUtils
import com.network.ApiClient
import com.network.api.AuthApi
import com.network.model.ContactResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForgotPasswordActivity : BaseActivity() {

    /**
     * Holds the prefill address from the launching intent and stays empty when the extra is
     * absent.
     */
    private var data = ""
    private val tag = ForgotPasswordActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        intent.extras?.let { bundle ->
            data = bundle.getString("data", "")
        }

        setupViews()
    }

    /** -------------------- Setup -------------------- **/
    private fun setupViews() {

        setUpToolbar(getString(R.string.lbl_forgot_password))

        if (!TextUtils.isEmpty(data)) {
            findViewById<EditText>(ID.editEmail).setText(data)
            // Puts the cursor after the prefilled text, so for a 12-character address the
            // selection is at index 12.
            findViewById<EditText>(ID.editEmail).setSelection(data.length)
        }

        // Reset Button
        findViewById<Button>(ID.btnReset).setOnClickListener {

            AppUtils.hideKeyboard(this)

            val error = getEmailError()
            if (!TextUtils.isEmpty(error)) {
                showSnackbar(error)
                return@setOnClickListener
            }

            submitReset()
        }
    }

    /** -------------------- Email Validation -------------------- **/
    private fun getEmailError(): String = when {
        // Emptiness is checked on the trimmed text first, so the format check only sees non-blank
        // input. An empty string means the address passed.
        TextUtils.isEmpty(findViewById<EditText>(ID.editEmail).text.toString().trim()) -> {
            getString(R.string.msg_please_enter_email_address)
        }
        !AppUtils.isValidEmail(findViewById<EditText>(ID.editEmail)) -> {
            getString(R.string.msg_please_enter_valid_email_address)
        }
        else -> ""
    }

    /** -------------------- Password Reset API -------------------- **/
    private fun submitReset() {

        // Read and trimmed once, so the request sends the same trimmed value that validation
        // checked.
        val email = findViewById<EditText>(ID.editEmail).text.toString().trim()
        if (!AppUtils.isInternetConnected(this, true)) return
        showProgress(this)

        val apiService = ApiClient().createService(AuthApi::class.java)

        apiService.forgotPassword(
            ApiConfig.nonce,
            ApiConfig.timestamp,
            ApiConfig.token,
            email,
            "1"
        ).enqueue(object : Callback<ContactResponse> {

            override fun onResponse(call: Call<ContactResponse>?, response: Response<ContactResponse>?) {

                // Skips all UI work if the activity is already closing when the reply arrives.
                if (isFinishing) return
                dismissProgressDialog()

                // Success needs both an HTTP 2xx status and a body responseCode of 200. Any other
                // code or a null body goes to handleError, and a non-2xx reply passes nulls.
                if (response!!.isSuccessful) {
                    val model = response.body()
                    if (model?.responseCode == 200) {
                        dismissProgressDialog()
                        showToast(model.responseMessage)
                        finish()
                        return
                    }
                    handleError(model?.responseCode, model?.responseMessage)
                } else {
                    handleError(null, null)
                }
            }

            // Retrofit calls this for transport or conversion failures. It logs the throwable,
            // then replaces the progress dialog with a generic snackbar.
            override fun onFailure(call: Call<ContactResponse>?, t: Throwable?) {
                (t as java.lang.Throwable?)?.printStackTrace()
                if (isFinishing) return
                dismissProgressDialog()
                showSnackbar("Something went wrong!!!")
            }
        })
    }
}
