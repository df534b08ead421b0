/*
 * Runs a Facebook login from an activity and, on request, fetches the user's basic profile.
 * login() starts a read-permission login and registers a callback on the shared LoginManager, and
 * the outcome arrives only after the host forwards its activity results to onActivityResult(). On
 * success the caller is told first. fetchUserProfile() then runs an asynchronous Graph me request,
 * and buildBundle() turns its JSON into a Bundle for onProfile and also fills the public profile
 * properties.
 */
package com.bravolor.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.bravolor.util.AppLogger
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import java.net.MalformedURLException
import java.net.URL
import java.util.Arrays
import org.json.JSONObject

class FacebookLoginHelper(mContext: Context) {

    private var context: Context = mContext
    private val callbackManager = CallbackManager.Factory.create()
    private var callback: LoginCallback? = null
    private val tag = FacebookLoginHelper::class.simpleName
    /**
     * Set only by buildBundle() and only for fields present in the response; reading one that was
     * never set throws UninitializedPropertyAccessException.
     */
    lateinit var firstName: String
    lateinit var lastName: String
    lateinit var emailAddress: String
    lateinit var gender: String
    lateinit var facebookid: String
    lateinit var profilePicUrl: String

    /**
     * Must be called from the host activity's onActivityResult, otherwise callbackManager never
     * sees the login result and no LoginCallback method runs.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * A missing id makes getString throw, and the outer catch logs it and returns an empty Bundle.
     * For {"id":"42","first_name":"Ann"} the Bundle holds profile_pic set to the large Graph
     * picture URL for 42, idFacebook 42 and first_name Ann, while lastName, emailAddress and
     * gender stay unset.
     */
    private fun buildBundle(fbJSONObj: JSONObject): Bundle {
        val bundle = Bundle()
        try {
            facebookid = fbJSONObj.getString("id")
            try {
                val profilePicURL = URL("https://graph.facebook.com/$facebookid/picture?type=large")
                AppLogger.info("profile_pic", profilePicURL.toString())
                bundle.putString("profile_pic", profilePicURL.toString())
                profilePicUrl = profilePicURL.toString()
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }
            bundle.putString("idFacebook", facebookid)
            if (fbJSONObj.has("first_name")) {
                firstName = fbJSONObj.getString("first_name")
                bundle.putString("first_name", firstName)
            }
            if (fbJSONObj.has("last_name")) {
                lastName = fbJSONObj.getString("last_name")
                bundle.putString("last_name", lastName)
            }
            if (fbJSONObj.has("email")) {
                emailAddress = fbJSONObj.getString("email")
                bundle.putString("email", emailAddress)
            }
            if (fbJSONObj.has("gender")) {
                gender = fbJSONObj.getString("gender")
                bundle.putString("gender", gender)
            }
        } catch (e: Exception) {
            AppLogger.debug(tag!!, "BUNDLE Exception : " + e.toString())
        }
        return bundle
    }

    fun fetchUserProfile(accessToken: AccessToken) {
        val request = GraphRequest.newMeRequest(accessToken) { jsonObject, response -> callback?.onProfile(buildBundle(jsonObject)) }
        val parameters = Bundle()
        parameters.putString("fields", "id,first_name,last_name,email,gender")
        request.setParameters(parameters)
        request.executeAsync()
    }

    /**
     * context must be an AppCompatActivity or the cast throws. A null onLoginCallBack leaves any
     * earlier stored callback in place for onProfile, while the login outcome goes only to the
     * callback passed here.
     */
    fun login(isFetchFbProfile: Boolean, onLoginCallBack: LoginCallback?) {
        if (onLoginCallBack != null) callback = onLoginCallBack
        LoginManager.getInstance().logInWithReadPermissions(context as AppCompatActivity, Arrays.asList("public_profile", "email"))
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onCancel() {
                onLoginCallBack?.onCancel()
            }

            override fun onError(exception: FacebookException) {
                onLoginCallBack?.onError(exception)
            }

            override fun onSuccess(loginResult: LoginResult) {
                onLoginCallBack?.onSuccess(loginResult)
                if (isFetchFbProfile) {
                    fetchUserProfile(loginResult.accessToken)
                }
            }
        })
    }

    /**
     * Only onSuccess must be implemented; the other methods default to doing nothing.
     */
    interface LoginCallback {

        fun onError(error: FacebookException) {

        }

        fun onCancel() {

        }

        fun onSuccess(loginResult: LoginResult)

        fun onProfile(bundle: Bundle) {

        }
    }
}
