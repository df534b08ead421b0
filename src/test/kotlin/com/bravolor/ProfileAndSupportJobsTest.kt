/*
 * Walks through the pages reached from the home screen's drawer, keeping one HomeActivity across
 * steps and filling each page's form through its views. Results are checked through snackbars,
 * toasts and alerts, on the backend through UserApi and the server log read by
 * TestSupport.fromLog, and through the intents home starts. answerForTest replaces the server's
 * answer for one path, which the failure tests use to force error codes and empty bodies. Late
 * answers are tested by leaving a page while its request is in flight and then running the clock
 * on.
 */
package com.bravolor

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.AppCompatSpinner
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.bravolor.fcm.MyFirebaseMessagingService
import com.bravolor.ui.activities.HomeActivity
import com.bravolor.ui.activities.StaticPageActivity
import com.bravolor.ui.activities.auth.ChangePasswordActivity
import com.bravolor.ui.activities.auth.NumberVerificationActivity
import com.bravolor.ui.activities.stripe.CardListActivity
import com.bravolor.user.R
import com.bravolor.util.ApiConfig
import com.bravolor.util.PrefsHelper
import com.google.gson.Gson
import com.network.ApiClient
import com.network.api.AuthApi
import com.network.api.UserApi
import com.network.model.ParkingLotResponseData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowToast

/** Profile, settings, static pages, contact us and help, each reached from the home screen's drawer. */
@RunWith(RobolectricTestRunner::class)
class ProfileAndSupportJobsTest {
    /**
     * Set by openHome and used by every helper, so openHome must run before any of them.
     */
    private lateinit var home: HomeActivity

    @Before
    fun start() {
        TestSupport.useBackend()
    }

    private fun openHome() {
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The always-true wait lets the start-up requests finish before the test goes on.
        TestSupport.waitFor { true }
    }

    private fun openDrawerItem(id: Int) {
        home.findViewById<View>(id).performClick()
        // Lets the page's first requests come back before the test reads it.
        TestSupport.waitFor { true }
        // The map's location permission request is not part of these jobs.
        shadowOf(home).clearNextStartedActivities()
    }

    /**
     * These helpers look views up on home, so they only reach the page currently shown there.
     */
    private fun type(id: Int, text: String) = home.findViewById<EditText>(id).setText(text)
    private fun text(id: Int) = home.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = home.findViewById<View>(id).performClick()

    private fun auth() = PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).getString("auth_key", "")!!

    /**
     * Reads the profile straight from the backend, so checks see what was saved rather than what
     * the form shows.
     */
    private fun profileOnServer() = ApiClient().createService(UserApi::class.java)
        .getProfile(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, auth()).execute().body()!!.responseData

    /** The text of the newest snackbar on [activity]. */
    private fun snackbar(activity: Activity = home): String {
        // Idling first lets a snackbar posted by a click appear before its text is read.
        shadowOf(Looper.getMainLooper()).idle()
        return TestSupport.lastSnackbar(activity)!!
    }

    @Test
    fun profileShowsStoredThenFetchedDataAndSavesEdits() {
        val user = TestSupport.signedInUser()
        val prefs = PrefsHelper.getPrefs(RuntimeEnvironment.getApplication())
        // Stores the user under a different name, so the form first shows the stored copy and then
        // the name the backend returns.
        PrefsHelper.putValue(prefs, "user_info", Gson().toJson(user).replace("Test User", "Stored Name"))
        openHome()
        home.findViewById<View>(R.id.llProfile).performClick()
        // Runs the profile fragment's transaction now so its fields exist before they are read.
        home.supportFragmentManager.executePendingTransactions()
        shadowOf(home).clearNextStartedActivities()
        assertEquals("Stored Name", text(R.id.editFullName))
        TestSupport.waitFor { text(R.id.editFullName) == "Test User" }
        assertEquals(user.email, text(R.id.editEmail))
        // The country code picker shows +1 for this user. The mobile field may hold formatting, so
        // only its digits are compared.
        assertEquals("+1", text(R.id.ccp))
        assertEquals(user.mobileNumber, text(R.id.editMobileNumber).filter { it.isDigit() })

        // A name made of a single space is rejected like an empty one. The name is checked first,
        // then the mobile number.
        type(R.id.editFullName, " ")
        click(R.id.btnUpdate)
        assertEquals(home.getString(R.string.msg_please_enter_full_name), snackbar())
        type(R.id.editFullName, "Renamed User")
        type(R.id.editMobileNumber, "")
        click(R.id.btnUpdate)
        assertEquals(home.getString(R.string.msg_please_enter_mobile_number), snackbar())

        val email = TestSupport.newEmail()
        type(R.id.editEmail, email)
        type(R.id.editMobileNumber, user.mobileNumber!!)
        click(R.id.btnUpdate)
        // A changed email with an unchanged number saves at once and opens no verification.
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == "Profile updated successfully" }
        assertNull(shadowOf(home).nextStartedActivity)
        assertEquals("Renamed User", profileOnServer().fullName)
        assertEquals(email, profileOnServer().email)

        // The pay button opens the saved card list in view mode, marked by the from_screen extra.
        click(R.id.btnPay)
        val cards = shadowOf(home).nextStartedActivity
        assertEquals(CardListActivity::class.java.name, cards.component!!.className)
        assertEquals("view_card", cards.getStringExtra("from_screen"))
    }

    @Test
    fun newNumberInProfileIsVerifiedBeforeItCounts() {
        val user = TestSupport.signedInUser()
        // Firebase hands the app its token once it starts; the verification sends it on.
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken("fcm-token-profile")
        openHome()
        openDrawerItem(R.id.llProfile)
        TestSupport.waitFor { text(R.id.editFullName) == "Test User" }
        // A random suffix of up to four digits gives a number that earlier runs are unlikely to
        // have used.
        val number = (7785550000L + (Math.random() * 9999).toLong()).toString()
        type(R.id.editMobileNumber, number)
        click(R.id.btnUpdate)
        // The save succeeds, but a new number first opens verification with from_profile and the
        // number. The server keeps the old number until the code is entered.
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Profile updated") == true }
        val next = shadowOf(home).nextStartedActivity
        assertEquals(NumberVerificationActivity::class.java.name, next.component!!.className)
        assertEquals("from_profile", next.getStringExtra("from_screen"))
        assertEquals(number, next.getStringExtra("mobile_number"))
        assertEquals(user.mobileNumber, profileOnServer().mobileNumber)

        val verify = Robolectric.buildActivity(NumberVerificationActivity::class.java, next).setup().get()
        // The four-digit code is read from the server log, the place a text message would be
        // recorded.
        verify.findViewById<EditText>(R.id.pinView).setText(TestSupport.fromLog("verification code is (\\d{4})"))
        verify.findViewById<View>(R.id.btnNext).performClick()
        TestSupport.waitFor { verify.isFinishing }
        // Only after the code is accepted and the screen finishes does the server hold the new
        // number, marked as verified.
        assertEquals(number, profileOnServer().mobileNumber)
        assertEquals(1, profileOnServer().mobileVerified)
    }

    @Test
    fun settingsOpenPagesAndHideChangePasswordForSocialLogin() {
        TestSupport.signedInUser()
        openHome()
        openDrawerItem(R.id.llSettings)
        // A user who signed in with email and password sees the Change password card.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.cvChangePassword).visibility)
        click(R.id.cvChangePassword)
        assertEquals(ChangePasswordActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        // Each settings card opens the static page screen with its own page_type slug.
        for ((card, slug) in listOf(R.id.cvPrivacyPolicy to "privacy-policy", R.id.cvTermsAndConditions to "terms-and-conditions",
                R.id.cvAboutUs to "about-us")) {
            click(card)
            val page = shadowOf(home).nextStartedActivity
            assertEquals(StaticPageActivity::class.java.name, page.component!!.className)
            assertEquals(slug, page.getStringExtra("page_type"))
        }

        // Signs in a new Google user through the API and stores that user as the current one.
        val social = ApiClient().createService(AuthApi::class.java).socialSignin(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token,
            "google-token:" + TestSupport.newEmail(), "google", "1").execute().body()!!.responseData
        PrefsHelper.putValue(PrefsHelper.getPrefs(home), "user_info", Gson().toJson(social))
        openDrawerItem(R.id.llSettings)
        // For a social sign-in, the Change password card is hidden.
        assertEquals(View.GONE, home.findViewById<View>(R.id.cvChangePassword).visibility)
    }

    @Test
    fun staticPagesShowBackendContentAndRefresh() {
        TestSupport.signedInUser()
        openHome()
        openDrawerItem(R.id.llFaq)
        val faq = home.findViewById<WebView>(R.id.wvDetails)
        TestSupport.waitFor { shadowOf(faq).lastLoadDataWithBaseURL != null }
        // The FAQ opens inside the drawer, and its WebView receives HTML from the backend.
        assertTrue(shadowOf(faq).lastLoadDataWithBaseURL.data.contains("<"))

        openDrawerItem(R.id.llSettings)
        click(R.id.cvTermsAndConditions)
        val activity = Robolectric.buildActivity(StaticPageActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertEquals(home.getString(R.string.lbl_terms_and_condition), activity.findViewById<TextView>(R.id.textTitle).text.toString())
        val web = activity.findViewById<WebView>(R.id.wvDetails)
        TestSupport.waitFor { shadowOf(web).lastLoadDataWithBaseURL != null }
        val content = shadowOf(web).lastLoadDataWithBaseURL.data
        // The terms load different content from the FAQ, so each page_type fetches its own page.
        assertFalse(content == shadowOf(faq).lastLoadDataWithBaseURL.data)

        // Pull to refresh loads the page again.
        web.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null)
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // The WebView was blanked just before the pull, so the same content showing again proves
        // the page was fetched and loaded anew.
        TestSupport.pull(refresh)
        TestSupport.waitFor { !refresh.isRefreshing }
        assertEquals(content, shadowOf(web).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun staticPageRefreshStopsAndSaysWhyWhenTheRequestFails() {
        val app = RuntimeEnvironment.getApplication()
        // answerForTest fixes the backend's answer for this path, so the page opens with known
        // content.
        TestSupport.server.answerForTest("static-pages/about", 200, """{"responseCode":200,"responseData":{"txContent":"<p>About</p>"}}""")
        val page = Robolectric.buildActivity(StaticPageActivity::class.java, Intent(app, StaticPageActivity::class.java)
            .putExtra("title", "About").putExtra("page_type", "about")).setup().get()
        val web = page.findViewById<WebView>(R.id.wvDetails)
        TestSupport.waitFor { shadowOf(web).lastLoadDataWithBaseURL != null }
        val refresh = page.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // Each pull sets the next answer first, then waits until the spinner stops, which has to
        // happen for failures too.
        fun pull(status: Int, body: String?) {
            TestSupport.server.answerForTest("static-pages/about", status, body)
            TestSupport.pull(refresh)
            TestSupport.waitFor { !refresh.isRefreshing }
        }

        // An HTTP error shows the generic server-issue alert.
        pull(500, "")
        assertEquals(app.getString(R.string.msg_server_issue), TestSupport.lastAlert())
        // A 200 whose responseCode is 201 shows the server's responseMessage as the alert.
        pull(200, """{"responseCode":201,"responseMessage":"Page not found"}""")
        assertEquals("Page not found", TestSupport.lastAlert())
        // A 200 with no body is reported by a snackbar rather than an alert.
        pull(200, null)
        assertEquals("Something went wrong!!!", snackbar(page))
    }

    @Test
    fun contactUsIsPrefilledCheckedAndSent() {
        val user = TestSupport.signedInUser()
        openHome()
        openDrawerItem(R.id.llContactUs)
        // Name and email come prefilled from the signed-in user.
        assertEquals(user.fullName, text(R.id.editFullName))
        assertEquals(user.email, text(R.id.editEmail))
        // The subject is checked first, then the message.
        click(R.id.btnSubmit)
        assertEquals(home.getString(R.string.msg_please_enter_subject), snackbar())
        type(R.id.editSubject, "Gate")
        click(R.id.btnSubmit)
        assertEquals(home.getString(R.string.msg_please_enter_message), snackbar())
        type(R.id.editDescription, "The gate did not open.")
        click(R.id.btnSubmit)
        // A successful send clears the subject field.
        TestSupport.waitFor { text(R.id.editSubject).isEmpty() }
        assertEquals("Thank you for contacting us, we will get back to you soon", snackbar())
        // The server log records the sender's name and email, the subject and the message. The
        // captured group is the subject.
        assertEquals("Gate", TestSupport.fromLog("Contact us from Test User <" + Regex.escape(user.email!!) + ">.*: (\\w+): The gate did not open\\."))
    }

    @Test
    fun helpRequestOffersSubjectsAndMyLotsAndIsSent() {
        TestSupport.signedInUser()
        // The paid booking gives the user a lot to choose in the help form.
        val booking = TestSupport.paidBooking(spotId = 3)
        openHome()
        openDrawerItem(R.id.llHelp)
        val lots = home.findViewById<AppCompatSpinner>(R.id.spParkingLot)
        val reasons = home.findViewById<AppCompatSpinner>(R.id.spReason)
        TestSupport.waitFor { lots.adapter.count > 1 }
        // The lot list holds a prompt plus the one booked lot, and that lot's item carries the
        // booking's id.
        assertEquals(2, lots.adapter.count)
        val lot = lots.adapter.getItem(1) as ParkingLotResponseData
        assertEquals(booking.userBookingId, lot.userBookingId)
        // The reason list holds the prompt at position 0, followed by five reasons.
        assertEquals(6, reasons.adapter.count)
        assertEquals(home.getString(R.string.lbl_how_may_we_help_you), reasons.adapter.getItem(0).toString())

        // The lot is checked first, then the reason, then the message. Position 0 in either list
        // counts as no choice.
        click(R.id.btnSubmit)
        assertEquals("Please select Parking Lot", snackbar())
        lots.setSelection(1)
        click(R.id.btnSubmit)
        assertEquals("Please select Help Reason", snackbar())
        // Position 2 is the reason that appears in the log as "Gate PIN does not work".
        reasons.setSelection(2)
        click(R.id.btnSubmit)
        assertEquals(home.getString(R.string.msg_enter_help_message), snackbar())
        type(R.id.editDescription, "PIN rejected")
        click(R.id.btnSubmit)
        TestSupport.waitFor { text(R.id.editDescription).isEmpty() }
        assertEquals("Your request has been submitted, our team will contact you soon", snackbar())
        // After sending, the message is cleared and the lot picker goes back to its prompt.
        assertEquals(0, lots.selectedItemPosition)
        // The server logs the reason and the chosen lot's title along with the message.
        assertEquals(lot.parkingLotTitle, TestSupport.fromLog("Help request #\\d+ \\(Gate PIN does not work\\) from \\S+ about (\\S+): PIN rejected"))
    }

    /** Leaves the open drawer page at once, while its request is still on its way, and lets the answers come. */
    private fun leaveBeforeTheAnswer() {
        // Opening settings replaces the current page before its request has come back.
        click(R.id.llSettings)
        home.supportFragmentManager.executePendingTransactions()
        // Runs the clock for 1.5 seconds so that the answer reaches a page that is already gone.
        TestSupport.runFor(1500)
    }

    /** The message of the alert that [action]'s answer shows. */
    private fun alertAfter(action: () -> Unit): String {
        // The last dialog is dismissed first, so the wait below can only succeed on a dialog shown
        // by this action.
        ShadowDialog.getLatestDialog()?.dismiss()
        action()
        // Waits for a dialog that is showing and carries an alert message.
        TestSupport.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true && TestSupport.lastAlert() != null }
        return TestSupport.lastAlert()!!
    }

    private fun fillHelpForm(): AppCompatSpinner {
        val lots = home.findViewById<AppCompatSpinner>(R.id.spParkingLot)
        // The lot list fills only after the dropdown data has arrived.
        TestSupport.waitFor { lots.adapter.count > 1 }
        lots.setSelection(1)
        // A lot and a reason past the prompts, plus a message, pass every form check, so a submit
        // reaches the server.
        home.findViewById<AppCompatSpinner>(R.id.spReason).setSelection(1)
        type(R.id.editDescription, "PIN rejected")
        return lots
    }

    @Test
    fun answersArrivingAfterThePageWasLeftAreDropped() {
        TestSupport.signedInUser()
        TestSupport.paidBooking(spotId = 3)
        openHome()
        // Each step starts a request and leaves before its answer comes: profile load, profile
        // update, contact send, help dropdown load and help send.
        click(R.id.llProfile)
        leaveBeforeTheAnswer()
        openDrawerItem(R.id.llProfile)
        TestSupport.waitFor { text(R.id.editFullName) == "Test User" }
        click(R.id.btnUpdate)
        leaveBeforeTheAnswer()

        openDrawerItem(R.id.llContactUs)
        type(R.id.editSubject, "Gate")
        type(R.id.editDescription, "The gate did not open.")
        click(R.id.btnSubmit)
        leaveBeforeTheAnswer()

        click(R.id.llHelp)
        leaveBeforeTheAnswer()
        openDrawerItem(R.id.llHelp)
        fillHelpForm()
        click(R.id.btnSubmit)
        leaveBeforeTheAnswer()
        // The test passes only if none of the late answers throws or finishes home.
        assertFalse(home.isFinishing)
    }

    @Test
    fun serverErrorsAndEmptyAnswersAreReported() {
        // Starts from a fresh backend and resets it again in finally, so the answers forced below
        // do not reach other tests.
        TestSupport.freshBackend()
        try {
            TestSupport.signedInUser()
            TestSupport.paidBooking(spotId = 3)
            openHome()
            val server = TestSupport.server
            val issue = home.getString(R.string.msg_server_issue)
            // A 204 with an empty body counts as a server issue, the same as a 500.
            server.answerForTest("static-pages/faq", 204, "")
            assertEquals(issue, alertAfter { openDrawerItem(R.id.llFaq) })

            openDrawerItem(R.id.llContactUs)
            type(R.id.editSubject, "Gate")
            type(R.id.editDescription, "The gate did not open.")
            server.answerForTest("user/contact-us", 500, "{}")
            assertEquals(issue, alertAfter { click(R.id.btnSubmit) })
            server.answerForTest("user/contact-us", 204, "")
            assertEquals(issue, alertAfter { click(R.id.btnSubmit) })
            // A failed send keeps what the user typed.
            assertEquals("Gate", text(R.id.editSubject))

            openDrawerItem(R.id.llHelp)
            fillHelpForm()
            server.answerForTest("user-help-request/create", 500, "{}")
            assertEquals(issue, alertAfter { click(R.id.btnSubmit) })
            server.answerForTest("user-help-request/create", 204, "")
            assertEquals(issue, alertAfter { click(R.id.btnSubmit) })
            // The help page fetches its dropdown data each time it opens, so a failing fetch shows
            // the alert on opening.
            server.answerForTest("user-help-request/dropdown-data", 500, "{}")
            assertEquals(issue, alertAfter { openDrawerItem(R.id.llHelp) })
            server.answerForTest("user-help-request/dropdown-data", 204, "")
            assertEquals(issue, alertAfter { openDrawerItem(R.id.llHelp) })

            // A failing profile fetch on opening is reported the same way.
            server.answerForTest("user/profile", 204, "")
            assertEquals(issue, alertAfter { openDrawerItem(R.id.llProfile) })
        } finally {
            TestSupport.freshBackend()
        }
    }
}
