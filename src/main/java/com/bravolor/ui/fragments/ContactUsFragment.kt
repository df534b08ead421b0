/*
 * Shows a contact form, fills name and email in advance from the stored user_info preference, and
 * sends the form to the contactUs endpoint. A submit tap hides the keyboard and runs
 * getValidationError, then either shows the first error in a snackbar or calls submitContactForm.
 * That method checks connectivity, shows progress and enqueues the request. Each callback returns
 * early if the view is gone or the activity is finishing. Otherwise it dismisses progress, then
 * either clears subject and description on a body code of 200 or passes the outcome to
 * handleError.
 */
package com.bravolor.ui.fragments

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import com.bravolor.ui.base.BaseFragment
import com.bravolor.user.R
import com.bravolor.util.ApiConfig
import com.bravolor.util.AppUtils
import com.network.ApiClient
import com.network.api.UserApi
import com.network.model.ContactResponse
import com.network.model.UserMasterResponseData

import kotlinx.android.synthetic.main.fragment_contact_us.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ContactUsFragment : BaseFragment(), View.OnClickListener {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
                R.layout.fragment_contact_us,
                container,
                false
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(
            view: View,
            savedInstanceState: Bundle?
    ) {
        super.onViewCreated(
                view,
                savedInstanceState
        )

        setupViews()
    }

    private fun setupViews() {
        /**
         * submit button of contact us
         */
        btnSubmit.setOnClickListener(this)

        // While the description field has focus, keep the parent from taking its scroll gestures
        editDescription.setOnTouchListener { v, event ->
            if (editDescription.hasFocus()) {
                // Claims the gesture on every event while the field has focus, so a long
                // description scrolls inside the field instead of moving the parent.
                v.parent.requestDisallowInterceptTouchEvent(true)
                when (event.action and MotionEvent.ACTION_MASK) {
                    // Lifting the finger lets the parent intercept again. The field still gets the
                    // release, so a tap places the cursor.
                    MotionEvent.ACTION_UP -> {
                        v.parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
            // Returning false still lets the field's own touch handling run, so typing and
            // selection keep working.
            false
        }

        // Only non-empty stored values overwrite the fields; with no stored user, the fields stay
        // as laid out.
        val userInfo = getPreferenceObject(
                "user_info",
                UserMasterResponseData::class.java
        )
        if (userInfo != null) {
            if (!TextUtils.isEmpty(userInfo.email)) {
                editEmail.setText(userInfo.email)
            }
            if (!TextUtils.isEmpty(userInfo.fullName)) {
                editFullName.setText(userInfo.fullName)
            }
        }
    }

    /**
     * Checks the fields in the order name, email, subject, description and returns only the first
     * failure; a field holding only spaces counts as empty. An empty result means all four pass,
     * which is what onClick tests. Example: a blank name and a blank subject yield only the name
     * message. Email format is not checked.
     */
    private fun getValidationError(): String {
        val fullName = editFullName.getText().toString()
        val email = editEmail.getText().toString()
        val subject = editSubject.getText().toString()
        val description = editDescription.getText().toString()
        var error = ""
        when {
            TextUtils.isEmpty(fullName.trim()) -> {
                error = getString(R.string.msg_please_enter_full_name)
            }
            TextUtils.isEmpty(email.trim()) -> {
                error = getString(R.string.msg_please_enter_email_address)
            }
            TextUtils.isEmpty(subject.trim()) -> {
                error = getString(R.string.msg_please_enter_subject)
            }
            TextUtils.isEmpty(description.trim()) -> {
                error = getString(R.string.msg_please_enter_message)
            }
        }
        return error
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnSubmit -> {
                AppUtils.hideKeyboard(context as Activity)
                val error = getValidationError()
                if (error.isEmpty()) {
                    submitContactForm()
                } else {
                    this.showSnackbar(error)
                }
            }
        }
    }

    private fun submitContactForm() {

        // With no connection this returns before showing progress or building the request.
        if (!AppUtils.isInternetConnected(
                        context!!,
                        true
                )
        ) {
            return
        }
        showProgress(context!!)

        val userApi = ApiClient().createService(UserApi::class.java)
        val fullname = editFullName.getText().toString()
        val email = editEmail.getText().toString()
        val description = editDescription.text.toString()
        val subject = editSubject.text.toString()
        // A missing auth_key becomes an empty string, so the call is still sent.
        val auth_key = prefs.getString(
                "auth_key",
                ""
        )!!
        userApi.contactUs(
                        ApiConfig.nonce,
                        ApiConfig.timestamp,
                        ApiConfig.token,
                        auth_key,
                        fullname,
                        email,
                        subject,
                        description
                )
                .enqueue(object : Callback<ContactResponse> {
                    override fun onFailure(call: Call<ContactResponse>?,
                            t: Throwable?
                    ) {
                        // The request can finish after the user leaves. These checks keep the
                        // callback from touching views or dialogs that no longer exist.
                        if (view == null || (context as Activity).isFinishing) {
                            return
                        }
                        Log.e(
                                "Error",
                                "onFailure" + t?.message
                        )
                        dismissProgressDialog()
                        this@ContactUsFragment.showSnackbar("Something went wrong")
                    }

                    override fun onResponse(call: Call<ContactResponse>?,
                            response: Response<ContactResponse>?
                    ) {
                        if (view == null || (context as Activity).isFinishing) {
                            return
                        }
                        dismissProgressDialog()
                        // A successful HTTP status is not enough; the body must also carry
                        // responseCode 200. Name and email are kept for the next message, and only
                        // subject and description are cleared.
                        if (response!!.isSuccessful) {
                            val mBean = response.body()
                            if (mBean != null && mBean.responseCode == 200) {
                                editSubject.setText("")
                                editDescription.setText("")
                                this@ContactUsFragment.showSnackbar(
                                        mBean.responseMessage
                                )
                                return
                            }
                            // Other body codes and their messages go to handleError.
                            this@ContactUsFragment.handleError(
                                    mBean?.responseCode,
                                    mBean?.responseMessage
                            )
                        } else {
                            // HTTP responses outside the success range reach handleError with both
                            // values null.
                            this@ContactUsFragment.handleError(null, null)
                        }

                    }

                })
    }
}
