/*
 * Builds and posts one notification for a push payload and chooses which screen a tap opens.
 * showNotification first checks whether "user_info" is stored in preferences. Without it, the tap
 * goes to SplashActivity. With it, the "type" entry picks the screen and the id entries are copied
 * into the intent extras. The intent is wrapped in a one-shot PendingIntent and attached to a
 * notification on a fixed channel. That notification is posted under the fixed id 0, so each push
 * replaces the one shown before.
 */
package com.bravolor.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.NotificationCompat
import com.bravolor.ui.activities.NotificationsActivity
import com.bravolor.ui.activities.SplashActivity
import com.bravolor.ui.activities.booking.BookingHistoryDetailsActivity
import com.bravolor.user.R
import com.bravolor.util.PrefsHelper

object NotificationHelper {
    private val CHANNEL_ID = "com.bravolor.notification"

    fun showNotification(context: Context, title: String, message: String, keyValue: Map<String, String>?) {
        var activityClass: Class<*>? = null
        var bundle = Bundle()
        // Only the presence of the stored user info is tested; its content is not read.
        if (null !== PrefsHelper.getPrefs(context).getString("user_info", null)) {
            if (keyValue?.containsKey("type") == true) {
                // The type string must parse as an integer, because a non-numeric value makes
                // toInt throw and no notification is shown.
                val nType = keyValue["type"]?.toInt()!!
                bundle.putInt("type", nType)
                if (keyValue.containsKey("iEntryId")) {
                    bundle.putInt("data_id", keyValue["iEntryId"]!!.toInt())
                }
                if (keyValue.containsKey("iUserNotificationId")) {
                    bundle.putInt("iUserNotificationId", keyValue["iUserNotificationId"]!!.toInt())
                }

                // Types 1 and 4 open NotificationsActivity, and types 2 and 3 open
                // BookingHistoryDetailsActivity. Any other type leaves activityClass null.
                when(nType) {
                    1 ->  activityClass = NotificationsActivity::class.java
                    2 ->  activityClass = BookingHistoryDetailsActivity::class.java
                    3 ->  activityClass = BookingHistoryDetailsActivity::class.java
                    4 -> activityClass = NotificationsActivity::class.java
                }
            }
        } else {
            activityClass = SplashActivity::class.java
        }
        // This is the fallback for a logged-in user whose payload has no type or an unlisted one,
        // such as type 7.
        if (null == activityClass) {
            activityClass = NotificationsActivity::class.java
        }
        val intent = Intent(context, activityClass)
        intent.putExtras(bundle)
        // If the target activity is already in the task, the activities above it are cleared.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once; FLAG_UPDATE_CURRENT gives one
        // still unsent from an earlier push this push's extras.
        val pendingIntent: PendingIntent? =
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)

        val mNotificationBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
            .setContentIntent(pendingIntent)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists leaves its lights and vibration settings
            // unchanged, so calling this on every push does no harm.
            val chan = NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            chan.enableLights(true)
            chan.enableVibration(true)
            chan.lightColor = Color.GREEN
            chan.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 500, 200, 500)
            notificationManager.createNotificationChannel(chan)
        }
        notificationManager.notify(0 /* ID of notification */, mNotificationBuilder.build())
    }
}
