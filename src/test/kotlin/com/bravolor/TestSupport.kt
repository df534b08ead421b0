/*
 * Keeps one in-process backend per JVM, with helpers around it. The helpers point the app's
 * ApiClient at the backend, replace it to drop test data and hooks, run Robolectric's main looper
 * until asynchronous answers arrive, and read dialogs, snackbars and the backend log. signedInUser
 * signs up, verifies a mobile number with the code from the log, optionally adds a vehicle, and
 * writes auth_key and user_info as the app does. It must run before savedCard and paidBooking,
 * which read the auth_key it stores.
 */
package com.bravolor

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendServer
import com.bravolor.util.ApiConfig
import com.bravolor.util.PrefsHelper
import com.google.gson.Gson
import com.network.ApiClient
import com.network.api.AuthApi
import com.network.api.BookingApi
import com.network.api.CardApi
import com.network.api.ParkingSpotApi
import com.network.api.UserApi
import com.network.api.VehicleApi
import com.network.model.UserBookingResponseData
import com.network.model.UserCardResponseData
import com.network.model.UserMasterResponseData
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.UUID

/** The backend stand-in in this JVM, and the app's signed-in state, for every test. */
object TestSupport {
    /**
     * Started when the object is first used and shared by every test in the JVM. The private
     * setter means only freshBackend replaces it, so accounts from earlier tests remain until
     * then.
     */
    var server: BackendServer = BackendServer.start(0)
        private set

    /** Replaces the backend by a new one holding only the seed data (every lot free again). */
    fun freshBackend() {
        // The old server stops before a new one starts, and useBackend follows because the app's
        // base URL still names the stopped server.
        server.stop()
        server = BackendServer.start(0)
        useBackend()
    }

    /** Points the app at the in-process backend; call after Robolectric made the application. */
    fun useBackend() {
        // Set on every call rather than once, because freshBackend replaces server and with it the
        // URL.
        ApiClient.baseUrl = server.url()
        // Android starts the manifest's content providers (Firebase's) with the app; Robolectric only on first use.
        val app = RuntimeEnvironment.getApplication()
        // GET_PROVIDERS fills providers, and acquiring a client for each authority makes
        // Robolectric start that provider; the client is closed at once. When providers is null
        // the safe call skips the loop.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers
            ?.forEach { app.contentResolver.acquireContentProviderClient(it.authority)?.close() }
    }

    /** Runs [block] while the backend answers [path] with [status] and [body]; a fresh backend drops the hook after. */
    fun answering(path: String, status: Int, body: String?, block: () -> Unit) {
        // The hook is held by the current server, so the finally's freshBackend drops it even when
        // block throws; anything block created on the backend is dropped with it.
        server.answerForTest(path, status, body)
        try { block() } finally { freshBackend() }
    }

    /** Runs the main looper until [done] holds, while the backend answers on its own threads. */
    fun waitFor(done: () -> Boolean) {
        // The limit is ten seconds from the call. Each round runs every queued main-looper task,
        // tests done, then sleeps 10 ms so the backend's threads can post answers.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting" }
            Thread.sleep(10)
        }
    }

    /** Runs the main looper for [millis] while the backend's answers come in. */
    fun runFor(millis: Long) {
        val until = System.currentTimeMillis() + millis
        // done looks only at the clock, so the looper keeps running for the whole span. Since
        // waitFor stops at ten seconds, millis above about 10000 fails with timed out waiting.
        waitFor { System.currentTimeMillis() > until }
    }

    /** Pulls [refresh] down as a user does: the layout shows its spinner, then asks for a refresh. */
    fun pull(refresh: SwipeRefreshLayout) {
        // The spinner is turned on first, then the listener is called directly after being read
        // through reflection from the private mListener field. With no listener set the field is
        // null and the cast throws.
        refresh.isRefreshing = true
        SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .let { (it.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
    }

    /** The message of the latest app alert dialog, or null when there is none. */
    fun lastAlert(): String? =
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** The text of the latest snackbar shown in [activity], or null when none shows. */
    fun lastSnackbar(activity: Activity): String? {
        // Depth-first search that visits children from last to first, so of two snackbars the
        // later-added one is found; the view with the snackbar_text id is cast to TextView.
        fun find(v: View): TextView? = if (v.id == android.support.design.R.id.snackbar_text) v as TextView
            else (v as? ViewGroup)?.let { g -> (g.childCount - 1 downTo 0).asSequence().mapNotNull { find(g.getChildAt(it)) }.firstOrNull() }
        return find(activity.window.decorView)?.text?.toString()
    }

    /** The last code of [pattern]'s first group in the backend's log (OTP SMS, e-mails). */
    fun fromLog(pattern: String): String =
        server.log().mapNotNull { Regex(pattern).find(it)?.groupValues?.get(1) }.last()

    fun newEmail() = "user-${UUID.randomUUID().toString().take(8)}@example.com"

    /**
     * Creates an account through the backend (sign-up, mobile number, OTP, first vehicle when
     * [complete]) and stores it as the app does after sign-in.
     */
    fun signedInUser(email: String = newEmail(), password: String = "secret123", complete: Boolean = true): UserMasterResponseData {
        useBackend()
        val auth = ApiClient().createService(AuthApi::class.java)
        var user = auth.signUp(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, "Test User", email, password, "1")
            .execute().body()!!.responseData
        val key = user.authKey!!
        val users = ApiClient().createService(UserApi::class.java)
        // Math.random() * 9999 truncates to 0..9998, giving a ten-digit number from 6045550000 to
        // 6045559998.
        val mobile = (6045550000L + (Math.random() * 9999).toLong()).toString()
        users.addMobileNumber(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, key, "+1", mobile).execute()
        // The OTP is read from the backend log after addMobileNumber has run, so this order
        // matters; fromLog takes the last four-digit match in the log.
        user = users.verifyOtp(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, mobile,
            fromLog("verification code is (\\d{4})"), "1", null, null).execute().body()!!.responseData
        if (complete) {
            val image = MultipartBody.Part.createFormData("vVehicleFrontImage", "car.png",
                RequestBody.create(MediaType.parse("image/png"), byteArrayOf(1, 2, 3)))
            ApiClient().createService(VehicleApi::class.java).addVehicle(ApiConfig.nonce, ApiConfig.timestamp,
                ApiConfig.token, key, 1, "AB123", "Civic", "Honda", vStateName = "British Columbia", iVehicleImage = image).execute()
            user = users.getProfile(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, key)
                .execute().body()!!.responseData
        }
        val prefs = PrefsHelper.getPrefs(RuntimeEnvironment.getApplication())
        PrefsHelper.putValue(prefs, "auth_key", user.authKey ?: key)
        PrefsHelper.putValue(prefs, "user_info", Gson().toJson(user))
        return user
    }

    private fun authKey() = PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).getString("auth_key", "")!!

    /** The stored user's default card, added through the backend (card-tokenizer token) when there is none. */
    fun savedCard(): UserCardResponseData {
        val cards = ApiClient().createService(CardApi::class.java)
        // Returns the first card with isDefault == 1 and adds a card only when none is default, so
        // repeated calls for one account reuse that card.
        return cards.getCards(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, authKey()).execute().body()!!
            .responseData.firstOrNull { it.isDefault == 1 }
            ?: cards.addCard(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, authKey(), "tok_Visa_4242_12_2099")
                .execute().body()!!.responseData
    }

    /**
     * Books [time] units of [unit] (1 hour, 2 day, 3 month) on a free lot of spot [spotId] (3 MAI and 4 QEP have
     * no night rate or closing hours) for the stored user's first vehicle and pays it with [savedCard].
     */
    fun paidBooking(spotId: Int = 4, unit: Int = 1, time: Float = 2f): UserBookingResponseData {
        val vehicle = ApiClient().createService(VehicleApi::class.java)
            .getVehicles(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, authKey(), null).execute().body()!!.responseData[0]
        // unit - 1 turns 1, 2, 3 into 0, 1, 2 for the detail query, and the first lot in the
        // answer is booked.
        val lot = ApiClient().createService(ParkingSpotApi::class.java).getParkingSpotDetail(ApiConfig.nonce, ApiConfig.timestamp,
            ApiConfig.token, authKey(), spotId, null, null, null, null, vehicle.vehicleTypeId.toString(), "0", null, null, null, unit - 1)
            .execute().body()!!.responseData!!.parkingLots!![0]
        val bookings = ApiClient().createService(BookingApi::class.java)
        val id = bookings.createBooking(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, authKey(), spotId, lot.parkingLotId!!,
            vehicle.vehicleId!!, unit, time).execute().body()!!.responseData!!.userBookingId!!
        return bookings.payBooking(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, authKey(), id, 1, savedCard().userCardId, null)
            .execute().body()!!.responseData!!
    }
}
