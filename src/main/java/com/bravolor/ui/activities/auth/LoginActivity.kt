/*
 * Signs a user in with email and password, Google or Facebook, then opens the next screen based on
 * the returned account status. onCreate builds the Facebook helper and the Google client, wires
 * the click listener and fetches app settings, which are saved under "app_settings" for the lease
 * link. The email button validates the fields before performEmailLogin runs. Google sign-in
 * returns through onActivityResult with request code 1256, and Facebook returns through a helper
 * callback; both then call performSocialLogin. Both paths hand a Retrofit call to enqueueLogin,
 * which saves the auth key, user id and user JSON to prefs before navigateAfterLogin.
 */
package com.bravolor.ui.activities.auth

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.bravolor.login.FacebookLoginHelper
import com.bravolor.ui.base.BaseActivity
import com.bravolor.util.ApiConfig
import com.bravolor.util.AppUtils
import com.bravolor.util.GoogleTokenTask
import com.bravolor.util.PrefsHelper
import com.bravolor.ui.activities.HomeActivity
import com.bravolor.ui.activities.vehicle.SelectVehicleActivity
import com.bravolor.user.R
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Scope
import com.google.gson.Gson
import com.network.ApiClient
import com.network.api.AppSettingApi
import com.network.api.AuthApi
import com.network.model.ApiResponse
import com.network.model.AppSettingResponse
import com.network.model.AppSettingResponseData
import com.network.model.UserMasterResponseData

import java.util.TimeZone

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A login screen that offers login via email/password.
 */
class LoginActivity : BaseActivity(), View.OnClickListener {
    /**
     * Log tag used by the Facebook callbacks.
     */
    val tag = LoginActivity::class.java.simpleName
    /**
     * Built once in onCreate and read by the Google button and the token callback; only this class
     * can replace it.
     */
    var googleApiClient: GoogleApiClient? = null
        private set
    private var facebookLoginHelper: FacebookLoginHelper? = null


    /**
     * The Facebook helper and Google client are created before setupViews attaches listeners, so
     * no click can reach a null helper or client; enableAutoManage ties the client's connection to
     * this activity, with connection failures ignored.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        facebookLoginHelper = FacebookLoginHelper(this)
        // Requests email, the listed scopes and an ID token for the server client ID taken from
        // resources.
        val gso = GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(
                        Scope("https://www.googleapis.com/auth/plus.login"),
                        Scope("https://www.googleapis.com/auth/user.emails.read"),
                        Scope("https://www.googleapis.com/auth/userinfo.email"),
                        Scope("https://www.googleapis.com/auth/plus.me")
                )
                .requestIdToken(getString(R.string.server_client_id))
                .build()

        val builder = GoogleApiClient.Builder(this).enableAutoManage(this, NoOpConnectionListener)
        googleApiClient = builder
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build()

        setupViews()
        fetchAppSettings()
    }

    private fun setupViews() {
        // OR-ing keeps the view's existing paint flags and adds only the underline.
        findViewById<TextView>(R.id.textLeaseCar).paintFlags = findViewById<TextView>(R.id.textLeaseCar).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        findViewById<Button>(R.id.btnLogin)?.setOnClickListener(this)
        findViewById<TextView>(R.id.txtForgotPass)?.setOnClickListener(this)
        findViewById<TextView>(R.id.txtSignUp)?.setOnClickListener(this)
        findViewById<ImageButton>(R.id.btnFbLogin)?.setOnClickListener(this)
        findViewById<ImageButton>(R.id.btnGoogleLogin).setOnClickListener(this)
        findViewById<TextView>(R.id.textLeaseCar).setOnClickListener(this)
        findViewById<ImageView>(R.id.imgShowPwd).setOnClickListener(this)
    }

    private fun validateInputs(): String {
        var msg = ""
        if (TextUtils.isEmpty(findViewById<EditText>(R.id.editEmail).text.toString().trim())) {
            msg = getString(R.string.msg_please_enter_email_address)
        } else if (!AppUtils.isValidEmail(findViewById<EditText>(R.id.editEmail))) {
            msg = getString(R.string.msg_please_enter_valid_email_address)
        } else if (TextUtils.isEmpty(findViewById<EditText>(R.id.editPassword).text.toString().trim())) {
            msg = getString(R.string.msg_please_enter_password)
        } else if (!AppUtils.isValidPassword(findViewById<EditText>(R.id.editPassword).text.toString().trim())) {
            msg = "Password should be between 8 to 15 characters"
        }
        return msg
    }


    /**
     * The code 1256 must match the one passed to startActivityForResult in onClick. Any exception
     * in the Google branch, such as a cancelled sign-in or the null account rejected by !!, is
     * printed and leaves the user on this screen. Every result, including 1256, is also forwarded
     * to the Facebook helper.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1256 -> {
                try {
                    val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                    val account = task.result.account!!
                    // The token is obtained from the account in a GoogleTokenTask; a null token
                    // means no server login. Afterwards the client is signed out and disconnected
                    // if connected, so the Google session is not kept.
                    object : GoogleTokenTask(account, this@LoginActivity) {
                        override fun onPostExecute(token: String?) {
                            super.onPostExecute(token)
                            if (token != null) {
                                performSocialLogin("google", token)
                            }
                            if (googleApiClient != null && googleApiClient!!.isConnected) {
                                Auth.GoogleSignInApi.signOut(googleApiClient)
                                googleApiClient!!.disconnect()
                            }
                        }
                    }.execute()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        facebookLoginHelper?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Navigation branches only set i, which is started at the end. Branches that act on their own
     * leave i null and exit at the null check.
     */
    override fun onClick(v: View?) {
        var i: Intent? = null
        when (v!!.id) {
            R.id.btnLogin -> {
                AppUtils.hideKeyboard(this)
                val error = validateInputs()
                if (error.isEmpty()) {
                    performEmailLogin()
                } else {
                    showSnackbar(error)
                }
            }
            R.id.imgShowPwd -> {
                val editText = findViewById<EditText>(R.id.editPassword)
                val imgPwd = findViewById<ImageView>(R.id.imgShowPwd)
                togglePasswordVisibility(editText, imgPwd)
            }

            R.id.txtSignUp -> i = Intent(this, SignupActivity::class.java)
            R.id.txtForgotPass -> {
                i = Intent(this, ForgotPasswordActivity::class.java)
                val email = findViewById<EditText>(R.id.editEmail).text.toString()
                // The email is passed untrimmed under "data" so the next screen can reuse it.
                i.putExtra("data", email)
            }

            R.id.btnFbLogin -> {
                // Facebook login checks connectivity before starting. Google login does not; its
                // server call is checked later in enqueueLogin.
                if (!AppUtils.isInternetConnected(this, true)) return
                startFacebookLogin()
            }

            R.id.btnGoogleLogin -> {
                startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient), 1256)
            }

            R.id.textLeaseCar -> {
                // Depends on settings saved by fetchAppSettings; if that fetch has not yet
                // succeeded, the tap does nothing.
                val appSettings: AppSettingResponseData? = getObjectPref("app_settings", AppSettingResponseData::class.java)
                if (appSettings != null) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(appSettings.leaseSpaceUrl)
                    startActivity(intent)
                }
            }
        }
        if (i == null) return
        startActivity(i)
    }

    /**
     * The profile fetch is turned off. On success the Facebook access token is sent as login type
     * "facebook". Cancel and profile defer to the interface defaults, and errors are only logged.
     */
    private fun startFacebookLogin() {
        facebookLoginHelper?.login(onLoginCallBack = object : FacebookLoginHelper.LoginCallback {
            override fun onSuccess(loginResult: LoginResult) {
                Log.e(tag, loginResult.toString())
                performSocialLogin("facebook", loginResult.accessToken.token)
            }

            override fun onCancel() {
                super.onCancel()
            }

            override fun onProfile(profile: Bundle) {
                super.onProfile(profile)
            }

            override fun onError(error: FacebookException) {
                super.onError(error)
                Log.e(tag, error.toString())
            }
        }, isFetchFbProfile = false)
    }


    /**
     * Trims the fields again, as validateInputs did, so the values sent match the values
     * validated. A missing FCM token is sent as an empty string. The timezone is the device's zone
     * ID, e.g. "Europe/Paris". The literal "1" values are sent unchanged.
     */
    private fun performEmailLogin() {
        val authApi = ApiClient().createService(AuthApi::class.java)
        val email = findViewById<EditText>(R.id.editEmail).text.toString().trim()
        val password = findViewById<EditText>(R.id.editPassword).text.toString().trim()
        val fcmToken = prefs.getString("pref_fcm_token", "")
        val userType = "1"
        val deviceName = AppUtils.deviceModel
        val timeZone = TimeZone.getDefault().id
        val call = authApi.signIn(ApiConfig.nonce,
                ApiConfig.timestamp,
                ApiConfig.token,
                email,
                password,
                userType,
                "1",
                timeZone,
                fcmToken,deviceName)

        enqueueLogin(call)
    }


    /**
     * Same request shape as email login, with the provider token and loginType ("google" or
     * "facebook") instead of credentials.
     */
    private fun performSocialLogin(loginType: String, accessToken: String) {

        val authApi = ApiClient().createService(AuthApi::class.java)

        val fcmToken = prefs.getString("pref_fcm_token", "")
        val timezone = TimeZone.getDefault().id

        val call = authApi.socialSignin(
                ApiConfig.nonce,
                ApiConfig.timestamp,
                ApiConfig.token,
                accessToken,
                loginType,
                "1",timezone,fcmToken)
        enqueueLogin(call)
    }

    /**
     * The connectivity check sits here, so offline attempts show no progress and never enqueue the
     * call. Both callbacks dismiss the progress dialog first, so it never stays open.
     */
    private fun enqueueLogin(call: Call<ApiResponse>) {
        if (!AppUtils.isInternetConnected(this, true)) return
        showProgress(this@LoginActivity)
        call.enqueue(object : Callback<ApiResponse> {
            override fun onFailure(call: Call<ApiResponse>?, t: Throwable?) {
                Log.e("callApi", "onFailure")
                (t as java.lang.Throwable?)?.printStackTrace()
                dismissProgressDialog()
                showSnackbar("Something went wrong!!!")
            }

            override fun onResponse(call: Call<ApiResponse>?, response: Response<ApiResponse>?) {
                Log.e("callApi", "onResponse")
                dismissProgressDialog()
                // A non-2xx HTTP response shows the server-issue message. No navigation
                // follows.
                if (response!!.isSuccessful) {
                    val resp = response.body()
                    Log.e("callApi", "onResponse 1 $resp")
                    if (resp?.responseCode == 200) {
                        // Prefs are written before navigation, so the next screen can read the
                        // auth key, user id and user JSON.
                        PrefsHelper.putValue(prefs, "auth_key", resp.responseData?.authKey)
                        PrefsHelper.putValue(prefs, "user_id", resp.responseData?.userId)
                        val userInfo = Gson().toJson(resp.responseData)
                        PrefsHelper.putValue(prefs, "user_info", userInfo)
                        resp.responseData?.let { navigateAfterLogin(it) }
                    } else {
                        handleError(resp?.responseCode, resp?.responseMessage)
                    }
                } else {
                    handleError(null, null)
                }
                // Logged after either branch, including errors.
                Log.e("callApi", "onResponse 2 " + response.toString())

            }

        })
    }


    /**
     * Routes by account status: 1 opens AddNumber with no extras; 2 with mobileVerified 0 opens
     * AddNumber with the saved number and ISD code; any other 2 opens SelectVehicle marked
     * "signup"; 3 opens Home. Example: status 2 with mobileVerified 1 skips the second branch and
     * reaches SelectVehicle. The unverified check must come before the plain status-2 check.
     * finishAffinity then removes this screen and the activities below it in the task, so Back
     * does not return to login.
     */
    private fun navigateAfterLogin(data: UserMasterResponseData) {
        if (data.accountStatus == 1) {
            val intent = Intent(this@LoginActivity, AddNumberActivity::class.java)
            startActivity(intent)
        } else if (data.accountStatus == 2 && data.mobileVerified == 0){
            val intent = Intent(this@LoginActivity, AddNumberActivity::class.java)
            intent.putExtra("mobile_number",data.mobileNumber)
            intent.putExtra("country_code",data.isdCode)
            startActivity(intent)
        } else if (data.accountStatus == 2) {
            val intent = Intent(this@LoginActivity, SelectVehicleActivity::class.java)
            intent.putExtra("from_screen", "signup")
            startActivity(intent)
        } else if (data.accountStatus == 3) {
            val intent = Intent(this@LoginActivity, HomeActivity::class.java)
            startActivity(intent)
        } else {
            // Unknown account status: stay on the login screen
            return
        }
        finishAffinity()
    }


    /**
     * Called from onCreate; the isFinishing guards stop callbacks from touching the dialog or
     * prefs once the activity is closing. A non-2xx HTTP response only dismisses the progress
     * dialog. On body code 200 the data is saved for the lease link in onClick.
     */
    private fun fetchAppSettings() {
        if (!AppUtils.isInternetConnected(this, true)) return
        showProgress(this)
        val appSettingApi = ApiClient().createService(AppSettingApi::class.java)
        val call = appSettingApi.getAppSettings(ApiConfig.nonce,
                ApiConfig.timestamp,
                ApiConfig.token, null)
        call.enqueue(object : Callback<AppSettingResponse> {
            override fun onFailure(call: Call<AppSettingResponse>?, t: Throwable?) {
                if (isFinishing) return
                Log.e("Error", "onFailure" + t?.message)
                dismissProgressDialog()
            }

            override fun onResponse(call: Call<AppSettingResponse>?, response: Response<AppSettingResponse>?) {
                if (isFinishing) return
                dismissProgressDialog()
                if (response!!.isSuccessful) {
                    val resp = response.body()
                    if (resp?.responseCode == 200) {
                        resp.responseData?.let {
                            savePref("app_settings", it)
                        }
                    } else {
                        handleError(resp?.responseCode, resp?.responseMessage)
                    }
                }
            }
        })
    }
}
