/*
 * Drives the notification screens end to end under Robolectric against the backend TestSupport
 * provides: the home header badge and list, tapping, swiping and clearing rows, paging, and push
 * messages handled by the messaging service. Server state is read back through NotificationApi
 * with the stored auth key, so each check compares what the screen did with what the backend now
 * holds. Activities a screen starts are taken from the shadow's started-intent queue and built
 * from that intent, so the order of clearing and reading that queue matters.
 */
package com.bravolor

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.bravolor.fcm.MyFirebaseMessagingService
import com.bravolor.ui.activities.HomeActivity
import com.bravolor.ui.activities.NotificationsActivity
import com.bravolor.ui.activities.SplashActivity
import com.bravolor.ui.activities.booking.BookingHistoryDetailsActivity
import com.bravolor.user.R
import com.bravolor.util.ApiConfig
import com.bravolor.util.PrefsHelper
import com.google.firebase.messaging.RemoteMessage
import com.network.ApiClient
import com.network.api.HelpRequestApi
import com.network.api.NotificationApi
import com.network.model.UserNotificationResponseData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The notification list from the home screen's header, and push messages. */
@RunWith(RobolectricTestRunner::class)
class NotificationJobsTest {
    @Before
    fun start() {
        // Runs before each test so the API calls below reach the backend TestSupport provides.
        TestSupport.useBackend()
    }

    /**
     * The auth key saved by sign-in, or an empty string if nobody is signed in.
     */
    private fun auth() = PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).getString("auth_key", "")!!

    /**
     * Fetches the user's notifications straight from the backend, with a fresh nonce, timestamp
     * and token on every call. It throws if the body, its responseData or the data list is null.
     */
    private fun onServer(): List<UserNotificationResponseData> = ApiClient().createService(NotificationApi::class.java)
        .getNotifications(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, auth(), -1).execute().body()!!.responseData!!.data!!

    private fun openList(home: HomeActivity): NotificationsActivity {
        // Clears earlier starts so that the next started activity read after the click is the one
        // the bell opened.
        shadowOf(home).clearNextStartedActivities()
        home.findViewById<View>(R.id.imgMenuNotification).performClick()
        // The list is built from the exact intent home sent, so any extras it carries reach
        // NotificationsActivity.
        val list = Robolectric.buildActivity(NotificationsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // Waits until the first page has been fetched and laid out as rows.
        TestSupport.waitFor { list.findViewById<RecyclerView>(R.id.rvNotification).childCount > 0 }
        return list
    }

    private fun rows(list: NotificationsActivity) = list.findViewById<RecyclerView>(R.id.rvNotification)

    private fun titleAt(list: NotificationsActivity, i: Int) =
        rows(list).getChildAt(i).findViewById<TextView>(R.id.textNotificationTitle).text.toString()

    /** A finger going down at x1 and up at x2 across row [i]. */
    private fun touch(list: NotificationsActivity, i: Int, x1: Float, x2: Float) {
        val rv = rows(list)
        val row = rv.getChildAt(i)
        // Touches at the row's vertical middle so every event lands inside that row.
        val y = row.top + row.height / 2f
        val t = SystemClock.uptimeMillis()
        // All events share one down time and event time, so the views read the gesture only from
        // the order of actions and their x positions.
        fun send(action: Int, x: Float) = rv.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        send(MotionEvent.ACTION_DOWN, x1)
        // Equal x values make a plain tap. Otherwise two moves, first through the midpoint and
        // then to the end, give the swipe a path to follow.
        if (x1 != x2) { send(MotionEvent.ACTION_MOVE, (x1 + x2) / 2); send(MotionEvent.ACTION_MOVE, x2) }
        send(MotionEvent.ACTION_UP, x2)
        // Runs the main looper's posted work, such as click callbacks and animations, before the
        // caller checks the result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun notificationsOpenFromHeaderMarkReadOpenTheirBookingAndTheBadgeFollows() {
        TestSupport.signedInUser()
        val booking = TestSupport.paidBooking(spotId = 3)
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        val badge = home.findViewById<TextView>(R.id.textNotificationCount)
        // The badge appears once the unread count has loaded. After sign-in and the paid booking,
        // there are two unread notifications: one for the booking and a welcome.
        TestSupport.waitFor { badge.visibility == View.VISIBLE }
        assertEquals("2", badge.text.toString())

        val list = openList(home)
        assertEquals(2, rows(list).childCount)
        // Newest first: the booking notification sits above the welcome one.
        assertEquals("Booking confirmed", titleAt(list, 0))
        assertEquals("Welcome", titleAt(list, 1))

        val x = rows(list).width / 2f
        // Tapping the welcome row marks it read on the server but opens nothing.
        touch(list, 1, x, x)
        TestSupport.waitFor { onServer().count { it.isRead == 0 } == 1 }
        assertNull(shadowOf(list).nextStartedActivity)

        touch(list, 0, x, x)
        // Tapping the booking row opens its details, with the booking id as data_id and the
        // notification id as a second extra. Exactly one activity is started.
        val details = shadowOf(list).nextStartedActivity
        assertEquals(BookingHistoryDetailsActivity::class.java.name, details.component!!.className)
        assertEquals(booking.userBookingId, details.getIntExtra("data_id", 0))
        assertEquals(onServer()[0].userNotificationId, details.getIntExtra("iUserNotificationId", 0))
        assertNull(shadowOf(list).nextStartedActivity)
        // Once the details screen has opened with that notification id, the server holds no unread
        // notification.
        Robolectric.buildActivity(BookingHistoryDetailsActivity::class.java, details).setup()
        TestSupport.waitFor { onServer().none { it.isRead == 0 } }

        // The badge is refreshed on resume, so pausing and resuming home hides it when nothing is
        // unread.
        controller.pause().resume()
        TestSupport.waitFor { badge.visibility == View.GONE }
    }

    @Test
    fun swipeDeletesOneAndTheMenuClearsAll() {
        TestSupport.signedInUser()
        // The help request leaves the server with a second notification besides the welcome, so
        // one can be deleted and one kept.
        ApiClient().createService(HelpRequestApi::class.java)
            .createHelpRequest(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, auth(), 5, "Question", null, null).execute()
        val list = openList(Robolectric.buildActivity(HomeActivity::class.java).setup().get())
        val width = rows(list).width.toFloat()
        val first = onServer()[0].userNotificationId

        // Swipes from near the right edge to near the left, which slides the row's foreground
        // layer leftwards.
        touch(list, 0, width - 20, 20f)
        val foreground = rows(list).getChildAt(0).findViewById<View>(R.id.rowFG)
        assertTrue(foreground.translationX < 0)
        // A tap near the right edge of the swiped row lands on what the swipe uncovered. It
        // deletes that notification both on the server and in the adapter.
        touch(list, 0, width - 30, width - 30)
        TestSupport.waitFor { onServer().size == 1 }
        assertTrue(onServer().none { it.userNotificationId == first })
        assertEquals(1, list.adapter.itemCount)

        // Clear all asks first. Only the dialog's positive button empties the list, shows the
        // no-data view and deletes everything on the server.
        shadowOf(list).clickMenuItem(R.id.actionClear)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.waitFor { list.adapter.itemCount == 0 }
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.tvNoData).visibility)
        assertEquals(0, onServer().size)
    }

    @Test
    fun laterPagesLoadWhenTheListIsScrolledToItsEnd() {
        TestSupport.signedInUser()
        val help = ApiClient().createService(HelpRequestApi::class.java)
        // Eleven help requests plus the welcome notification make twelve in all, more than the
        // first page of ten holds.
        repeat(11) { help.createHelpRequest(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, auth(), 5, "Question $it", null, null).execute() }
        val list = openList(Robolectric.buildActivity(HomeActivity::class.java).setup().get())
        val adapter = list.adapter
        assertEquals(10, adapter.itemCount)
        rows(list).scrollToPosition(9)
        // Scrolling to the last loaded row fetches the next page, which holds the remaining two.
        TestSupport.waitFor { adapter.itemCount == 12 }
        rows(list).scrollToPosition(11)
        // The always-true wait just lets pending work run. The count stays twelve because no more
        // rows arrive once all are loaded.
        TestSupport.waitFor { true }
        assertEquals(12, adapter.itemCount)
    }

    @Test
    fun pushMessageShowsANotificationThatOpensTheScreenOfItsType() {
        val context = RuntimeEnvironment.getApplication()
        val manager = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        // Each push replaces notification 0. It checks that the shown text is the message body and
        // returns the intent a tap would send.
        fun push(type: String): android.content.Intent {
            service.onMessageReceived(RemoteMessage(mapOf("body" to "Your booking #7 is confirmed.", "type" to type,
                "iEntryId" to "7", "iUserNotificationId" to "9")))
            val shown = manager.getNotification(0)
            assertEquals("Your booking #7 is confirmed.", shown.extras.getString(android.app.Notification.EXTRA_TEXT))
            return shadowOf(shown.contentIntent).savedIntent
        }

        // With nobody signed in, a type 2 push opens the splash screen.
        assertEquals(SplashActivity::class.java.name, push("2").component!!.className)
        TestSupport.signedInUser()
        // Once signed in, type 2 opens the booking details, with iEntryId as data_id plus the
        // notification id. Type 4 opens the notification list.
        val booking = push("2")
        assertEquals(BookingHistoryDetailsActivity::class.java.name, booking.component!!.className)
        assertEquals(7, booking.getIntExtra("data_id", 0))
        assertEquals(9, booking.getIntExtra("iUserNotificationId", 0))
        assertEquals(NotificationsActivity::class.java.name, push("4").component!!.className)
    }

    @Test
    fun eachPushOpensItsOwnDataAndOneWithoutBodyStillShows() {
        TestSupport.signedInUser()
        val context = RuntimeEnvironment.getApplication()
        val manager = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        fun push(data: Map<String, String>) = service.onMessageReceived(RemoteMessage(data))
        fun tapped() = shadowOf(manager.getNotification(0).contentIntent).savedIntent

        push(mapOf("body" to "Booking #7 confirmed.", "type" to "2", "iEntryId" to "7", "iUserNotificationId" to "9"))
        // The second push reuses notification 0, and its tap intent must carry the second
        // booking's ids, not the first one's.
        push(mapOf("body" to "Booking #8 confirmed.", "type" to "2", "iEntryId" to "8", "iUserNotificationId" to "10"))
        assertEquals(8, tapped().getIntExtra("data_id", 0))
        assertEquals(10, tapped().getIntExtra("iUserNotificationId", 0))

        // A push with no body and no iEntryId is still shown, and its tap opens the list with its
        // notification id.
        push(mapOf("type" to "4", "iUserNotificationId" to "11"))
        assertEquals(NotificationsActivity::class.java.name, tapped().component!!.className)
        assertEquals(11, tapped().getIntExtra("iUserNotificationId", 0))
    }
}
