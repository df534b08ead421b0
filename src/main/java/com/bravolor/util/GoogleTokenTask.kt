package com.bravolor.util

import android.accounts.Account
import android.content.Context
import android.os.AsyncTask
import com.google.android.gms.auth.GoogleAuthUtil

open class GoogleTokenTask(private val account: Account, private val context: Context) : AsyncTask<Void, Void, String?>() {

    /**
     * getToken blocks on the network, so it runs off the main thread; when it throws (no network,
     * consent needed) the result is null.
     */
    override fun doInBackground(vararg params: Void): String? {
        // The four scopes are space-separated after the "oauth2:" prefix and are granted in one
        // token.
        val SCOPES = "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/user.emails.read https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/plus.me"
        return try { GoogleAuthUtil.getToken(context, account, SCOPES) } catch (e: Exception) { null }
    }
}
