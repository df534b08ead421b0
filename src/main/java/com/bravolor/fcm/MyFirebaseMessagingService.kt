/*
 * Receives Firebase Cloud Messaging pushes and passes any non-empty data payload to
 * NotificationHelper, titled with the app name. It also stores each newly issued registration
 * token in shared preferences under "pref_fcm_token".
 */
package com.bravolor.fcm

import android.util.Log
import com.bravolor.user.R
import com.bravolor.util.AppLogger
import com.bravolor.util.PrefsHelper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
    private val TAG = MyFirebaseMessagingService::class.java.simpleName

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "FROM : " + remoteMessage.from)
        // Messages with an empty data map are ignored. The "body" entry becomes the notification
        // text, empty when there is none.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data : " + remoteMessage.data)
            // The whole data map is passed along so that NotificationHelper can read its "type"
            // and id entries.
            NotificationHelper.showNotification(this, getString(R.string.app_name), remoteMessage.data["body"].orEmpty(), remoteMessage.data)
        }
    }

    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        AppLogger.debug(TAG, "FCM Token" + token)
        val prefs = PrefsHelper.getPrefs(this)
        // Each new token overwrites the one stored before, and a null token is passed to putValue
        // as it is.
        PrefsHelper.putValue(prefs, "pref_fcm_token", token)
    }

}
