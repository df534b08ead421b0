/*
 * Collects a description and submits it through CancellationApi.createCancellationRequest together
 * with a request id. onCreate reads the id from the launching intent, then initViews wires the
 * submit button to onClick. onClick hides the keyboard and validates the text, and only a
 * non-blank description reaches submitCancellation. That method checks connectivity, shows
 * progress and sends the id, the text and the stored auth_key. On a 200 code with response data
 * the screen toasts the server message, returns RESULT_OK and closes; every other outcome goes to
 * handleError.
 */
package com.bravolor.ui.activities

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.bravolor.ui.base.BaseActivity
import com.bravolor.user.R
import com.bravolor.util.ApiConfig
import com.bravolor.util.AppUtils
import com.network.ApiClient
import com.network.api.CancellationApi
import com.network.model.CancellationRequestResponse
import kotlinx.android.synthetic.main.activity_report.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CancellationRequestActivity : BaseActivity(), View.OnClickListener {
    /**
     * Stays -1 when the intent carries no extras; if extras exist but lack "data", getInt gives 0.
     */
    private var requestId = -1

    private fun initViews() {
        setUpToolbar(getString(R.string.lbl_report))
        prepareLayout()
        btnSubmit.setOnClickListener(this)
    }

    private fun prepareLayout() {
    }

    /**
     * An empty result means the text is valid; "   " trims to empty and yields the help message.
     */
    private fun validateDescription(): String {
        return if (TextUtils.isEmpty(editDescription.text.toString().trim())) {
            getString(R.string.msg_enter_help_message)
        } else {
            ""
        }
    }

    private fun submitCancellation() {
        // Returns before showing progress, so no dialog is left open when there is no connection.
        if (!AppUtils.isInternetConnected(this, true)) {
            return
        }

        showProgress(this)

        val api = ApiClient().createService(CancellationApi::class.java)
        // The description is sent untrimmed, so " late " goes out with its spaces even though
        // validation trimmed it.
        api.createCancellationRequest(
            ApiConfig.nonce,
            ApiConfig.timestamp,
            ApiConfig.token,
            prefs.getString("auth_key", "") as String,
            null,
            requestId,
            editDescription.text.toString()
        ).enqueue(object : Callback<CancellationRequestResponse> {
            override fun onFailure(call: Call<CancellationRequestResponse>?, t: Throwable?) {
                // Callbacks can arrive after the user has left; returning early avoids touching
                // dialogs and views of a closing activity.
                if (isFinishing) {
                    return
                }

                dismissProgressDialog()
                Log.e("Error", "onFailure" + t?.message)
                dismissProgressDialog()
                showSnackbar("Something went wrong")
            }

            override fun onResponse(
                call: Call<CancellationRequestResponse>?, response: Response<CancellationRequestResponse>?
            ) {
                if (isFinishing) {
                    return
                }

                dismissProgressDialog()
                if (response!!.isSuccessful) {
                    val res = response.body()
                    // All three conditions are needed; an HTTP 200 whose body has responseCode 400
                    // still goes to handleError with that code and message.
                    if (res != null && res.responseCode == 200 && res.responseData != null) {
                        showToast(res.responseMessage!!)
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        handleError(res?.responseCode, res?.responseMessage)
                    }
                } else {
                    // Non-2xx HTTP replies carry no parsed body, so handleError gets nulls.
                    handleError(null, null)
                }
            }
        })
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnSubmit -> {
                AppUtils.hideKeyboard(this)

                val errorMessage = validateDescription()
                if (errorMessage.isEmpty()) {
                    submitCancellation()
                } else {
                    showSnackbar(errorMessage)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)

        intent.extras?.let {
            requestId = it.getInt("data")
        }

        initViews()
    }
}
