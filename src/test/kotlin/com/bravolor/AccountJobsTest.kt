/*
 * Walks the account flows through real activities under Robolectric. Each test builds a screen,
 * types into its fields and clicks, takes the Intent that screen started and opens the next one.
 * It then checks snackbars, dialogs, toasts and what the app saved in shared preferences. Accounts
 * are seeded and checked directly through the AuthApi and UserApi services, so the UI drives only
 * the step under test, and one-time codes and temporary passwords are read back with
 * TestSupport.fromLog. Main-looper time is advanced by hand, so delays and countdowns run only
 * when a step idles the looper.
 */
package com.bravolor

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.bravolor.TestSupport.answering
import com.bravolor.fcm.MyFirebaseMessagingService
import com.bravolor.ui.activities.HomeActivity
import com.bravolor.ui.activities.SplashActivity
import com.bravolor.ui.activities.StaticPageActivity
import com.bravolor.ui.activities.auth.AddNumberActivity
import com.bravolor.ui.activities.auth.ChangePasswordActivity
import com.bravolor.ui.activities.auth.ForgotPasswordActivity
import com.bravolor.ui.activities.auth.LoginActivity
import com.bravolor.ui.activities.auth.NumberVerificationActivity
import com.bravolor.ui.activities.auth.SignupActivity
import com.bravolor.ui.activities.vehicle.SelectVehicleActivity
import com.bravolor.user.R
import com.bravolor.util.ApiConfig
import com.bravolor.util.PrefsHelper
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.network.ApiClient
import com.network.api.AuthApi
import com.network.api.UserApi
import com.network.model.UserMasterResponseData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Sign in (e-mail, Facebook, Google), sign up with mobile number and OTP, passwords, sign out, FCM token. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * A getter, not a stored value, so every read goes through PrefsHelper for the running
     * application. The keys checked are app_settings, user_info, user_id, auth_key and
     * pref_fcm_token.
     */
    private val prefs get() = PrefsHelper.getPrefs(RuntimeEnvironment.getApplication())
    /**
     * The group captures the four digits after the phrase; for example, "verification code is
     * 4821" yields 4821, which the tests type into the pin view.
     */
    private val otpPattern = "verification code is (\\d{4})"

    /**
     * Runs after every test so that an email set by a Facebook or Google test never signs in a
     * later one.
     */
    @After
    fun noAccounts() {
        LoginManager.testAccountEmail = null
        GoogleSignIn.testAccountEmail = null
    }

    /** The start path: the launcher opens login when nobody is signed in; login caches the app settings. */
    private fun login(): LoginActivity {
        TestSupport.useBackend()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Advances the main looper's clock 1.5 seconds so work the splash screen posted within
        // that window runs; with no one signed in, that work starts login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        // Asserts the splash opened LoginActivity, builds it, and returns only after app_settings
        // is stored, so no test races the settings request.
        return open(next(splash), LoginActivity::class.java).also { TestSupport.waitFor { prefs.contains("app_settings") } }
    }

    private fun next(from: Activity): Intent {
        var started: Intent? = null
        // nextStartedActivity removes what it returns, so repeated calls to next walk the started
        // screens in order and none is seen twice.
        TestSupport.waitFor { started = shadowOf(from).nextStartedActivity; started != null }
        return started!!
    }

    /** The sign-in request the login screen started for a result, answered with [result]. */
    private fun answer(login: LoginActivity, requestCode: Int, result: Int) {
        // Consumes the plain record of the same start, so the next(login) after sign-in finds the
        // screen opened then and not the sign-in request.
        shadowOf(login).nextStartedActivity
        val request = shadowOf(login).nextStartedActivityForResult
        // Fails at once if a different provider's flow was started; receiveResult then delivers
        // the result with an empty Intent.
        assertEquals(requestCode, request.requestCode)
        shadowOf(login).receiveResult(request.intent, result, Intent())
    }

    private fun <T : Activity> open(intent: Intent, cls: Class<T>): T {
        // Checks the target class before building, so a wrong route fails on this assertion rather
        // than later on a cast.
        assertEquals(cls.name, intent.component!!.className)
        // setup takes the activity through create, start and resume, as a real launch would.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        // Idles the looper one second after every click so work the click posted runs before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun Activity.snackbar(): String? = TestSupport.lastSnackbar(this)

    /** Clicks [button] after each typing and returns the message each shows. */
    private fun Activity.messages(button: Int, vararg typings: () -> Unit): List<String?> =
        typings.map { it(); click(button); snackbar() }

    /**
     * Returns null when there is no dialog, when the latest one is not an AlertDialog, or when it
     * has been dismissed; tests poll this to read the error the server answered with.
     */
    private fun dialog(): String? =
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * Each call builds a new Retrofit service; the tests use execute() on it, so seeding and
     * checks run synchronously.
     */
    private fun auth() = ApiClient().createService(AuthApi::class.java)
    private fun users() = ApiClient().createService(UserApi::class.java)

    /** An account that has only signed up (accountStatus 1); a [mobile] adds an unverified number (2). */
    private fun account(email: String, mobile: String? = null) {
        // Called here too because some tests seed accounts before login() has set the backend up.
        TestSupport.useBackend()
        // The !! chain fails the test at once if sign-up returns no body, no data or no key;
        // addMobileNumber needs this key.
        val key = auth().signUp(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, "Test User", email, "secret123", "1")
            .execute().body()!!.responseData!!.authKey!!
        // The reply is not checked; the OTP this request sends is what
        // otpIsCheckedAndResentAfterTheTimer reads from the log.
        if (mobile != null) users().addMobileNumber(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, key, "+1", mobile).execute()
    }

    /** An account with a verified number (and a vehicle when [complete]), not signed in on the device. */
    private fun completeAccount(email: String, complete: Boolean = true) =
        TestSupport.signedInUser(email, complete = complete).also { prefs.edit().remove("user_info").remove("auth_key").commit() }

    /**
     * Parses the user_info JSON the app saved back into the model, so tests can compare the email,
     * key, id and status fields.
     */
    private fun storedUser() = Gson().fromJson(prefs.getString("user_info", null), UserMasterResponseData::class.java)

    /**
     * Adds 0 to 9998 to the base to give a ten-digit number unlikely to repeat between runs; for
     * example, a random value of 0.5 gives 4999 and "6045554999".
     */
    private fun newMobile() = (6045550000L + (Math.random() * 9999).toLong()).toString()

    @Test
    fun emailSignInChecksTheFieldsThenOpensHome() {
        val email = TestSupport.newEmail()
        completeAccount(email)
        val login = login()
        // The lambdas build on each other, so each message is what remains once the earlier fields
        // are fixed: empty form, then an address without a domain suffix, then no password, then
        // the 6-character "secret".
        assertEquals(listOf(login.getString(R.string.msg_please_enter_email_address),
            login.getString(R.string.msg_please_enter_valid_email_address),
            login.getString(R.string.msg_please_enter_password),
            "Password should be between 8 to 15 characters"),
            login.messages(R.id.btnLogin, {}, { login.type(R.id.editEmail, "someone@example") },
                { login.type(R.id.editEmail, email) }, { login.type(R.id.editPassword, "secret") }))
        // A well-formed but wrong password gets past local checks, so the rejection comes from the
        // server as a dialog, and no auth_key may be saved.
        login.type(R.id.editPassword, "wrongpass1")
        login.click(R.id.btnLogin)
        TestSupport.waitFor { dialog() != null }
        assertEquals("Invalid email or password", dialog())
        assertNull(prefs.getString("auth_key", null))

        // This is the password the seeded account was created with.
        login.type(R.id.editPassword, "secret123")
        login.click(R.id.btnLogin)
        // Success opens Home, finishes login so back does not return to it, and saves user_info,
        // with auth_key and user_id copied from it.
        assertEquals(HomeActivity::class.java.name, next(login).component!!.className)
        assertTrue(login.isFinishing)
        assertEquals(email, storedUser().email)
        assertEquals(storedUser().authKey, prefs.getString("auth_key", null))
        assertEquals(storedUser().userId, prefs.getInt("user_id", 0))
    }

    @Test
    fun loginClosesItsProgressWhenTheSettingsRequestFails() = answering("app-setting", 200, null) {
        TestSupport.useBackend()
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        TestSupport.waitFor { !ShadowDialog.getLatestDialog().isShowing }
    }

    /** The device token's lookup may not have landed when sign-up is tapped; an HTTP error shows a message. */
    @Test
    fun signUpGoesOnWithoutADeviceTokenAndReportsAnHttpError() {
        TestSupport.useBackend()
        val signup = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        // Removed after setup, so sign-up runs with no stored token.
        prefs.edit().remove("pref_fcm_token").commit()
        signup.type(R.id.editFullName, "Jane Driver")
        signup.type(R.id.editEmail, TestSupport.newEmail())
        signup.type(R.id.editPassword, "secret123")
        signup.type(R.id.editConfirmPassword, "secret123")
        // Inside this block the sign-up call fails with HTTP 500. The screen must show the
        // server-issue message and start nothing.
        answering("oauth/signup", 500, "") {
            signup.click(R.id.btnSignUp)
            TestSupport.waitFor { dialog() != null }
            assertEquals(signup.getString(R.string.msg_server_issue), dialog())
            assertNull(shadowOf(signup).nextStartedActivity)
        }
        // Outside the block the same filled form reaches the backend, which shows the screen kept
        // its input after the error.
        signup.click(R.id.btnSignUp)
        assertEquals(AddNumberActivity::class.java.name, next(signup).component!!.className)
    }

    @Test
    fun signInRoutesUnfinishedAccountsByStatus() {
        val unverified = TestSupport.newEmail()
        val noVehicle = TestSupport.newEmail()
        val mobile = newMobile()
        // One account stops after adding a number; the other has a verified number but no vehicle.
        account(unverified, mobile)
        completeAccount(noVehicle, complete = false)

        // Each call rebuilds login through the splash screen, so both accounts start from a device
        // with no one signed in.
        fun signIn(email: String): Intent {
            val login = login()
            login.type(R.id.editEmail, email)
            login.type(R.id.editPassword, "secret123")
            login.click(R.id.btnLogin)
            return next(login)
        }
        val screen = open(signIn(unverified), AddNumberActivity::class.java)
        // Only digits are compared, so formatting the field adds to the number does not matter;
        // the picker must show the country code the number was added with, here 1 from "+1".
        assertEquals(mobile, screen.findViewById<EditText>(R.id.editMobileNumber).text.toString().filter { it.isDigit() })
        assertEquals("1", screen.findViewById<com.hbb20.CountryCodePicker>(R.id.ccp).selectedCountryCode)

        val vehicle = signIn(noVehicle)
        assertEquals(SelectVehicleActivity::class.java.name, vehicle.component!!.className)
        // An account without a vehicle is sent to vehicle selection in the same mode sign-up uses.
        assertEquals("signup", vehicle.getStringExtra("from_screen"))
    }

    @Test
    fun facebookSignInCreatesTheAccountAndAsksForTheNumber() {
        val login = login()
        login.click(R.id.btnFbLogin)
        // Cancelling Facebook must not start any screen.
        answer(login, LoginManager.REQUEST_CODE, Activity.RESULT_CANCELED)
        TestSupport.waitFor { true }
        assertNull(shadowOf(login).nextStartedActivity)

        val email = TestSupport.newEmail()
        // Set only now, so the second attempt returns this email and signs in.
        LoginManager.testAccountEmail = email
        login.click(R.id.btnFbLogin)
        answer(login, LoginManager.REQUEST_CODE, Activity.RESULT_OK)
        // A new Facebook account has no number yet, so it goes to AddNumber, and its user is
        // already saved.
        assertEquals(AddNumberActivity::class.java.name, next(login).component!!.className)
        assertEquals(email, storedUser().email)
        assertEquals(0, storedUser().loginType)
    }

    @Test
    fun googleSignInFindsTheAccountAndOpensHome() {
        val email = TestSupport.newEmail()
        completeAccount(email)
        val login = login()
        GoogleSignIn.testAccountEmail = email
        login.click(R.id.btnGoogleLogin)
        // The request code must match the one the login screen used for the Google flow.
        answer(login, 1256, Activity.RESULT_OK)
        assertEquals(HomeActivity::class.java.name, next(login).component!!.className)
        assertEquals(email, storedUser().email)
        // The Google client is disconnected once the sign-in result has been handled.
        assertFalse(login.googleApiClient!!.isConnected)
    }

    @Test
    fun signUpThenAddAndVerifyTheMobileNumber() {
        val login = login()
        login.click(R.id.txtSignUp)
        val signup = open(next(login), SignupActivity::class.java)
        // Each legal link opens the static page screen with its page_type; the terms page must
        // load HTML containing the given text.
        signup.click(R.id.textTermsCondition)
        val terms = next(signup)
        assertEquals(StaticPageActivity::class.java.name, terms.component!!.className)
        assertEquals("terms-and-conditions", terms.getStringExtra("page_type"))
        val page = open(terms, StaticPageActivity::class.java).findViewById<WebView>(R.id.wvDetails)
        TestSupport.waitFor { shadowOf(page).lastLoadDataWithBaseURL?.data?.contains("Bookings start when paid") == true }
        signup.click(R.id.textPrivacyPolicy)
        assertEquals("privacy-policy", next(signup).getStringExtra("page_type"))

        val email = TestSupport.newEmail()
        // The chain, in order: an empty form gives the name message; a name, an email and the
        // 5-character "short" give the length message; differing confirmations give the mismatch
        // message.
        assertEquals(listOf(signup.getString(R.string.msg_please_enter_full_name),
            signup.getString(R.string.msg_password_length),
            signup.getString(R.string.msg_password_and_confirm_password_not_mathcing)),
            signup.messages(R.id.btnSignUp, {}, {
                signup.type(R.id.editFullName, "Jane Driver"); signup.type(R.id.editEmail, email); signup.type(R.id.editPassword, "short")
            }, { signup.type(R.id.editPassword, "secret123"); signup.type(R.id.editConfirmPassword, "secret124") }))
        signup.type(R.id.editConfirmPassword, "secret123")
        signup.click(R.id.btnSignUp)
        // Sign-up saves the user before the number step.
        val addNumber = open(next(signup), AddNumberActivity::class.java)
        assertEquals(email, storedUser().email)

        val mobile = newMobile()
        // Next with an empty number is refused locally.
        assertEquals(listOf(addNumber.getString(R.string.msg_please_enter_mobile_number)), addNumber.messages(R.id.btnNext, {}))
        addNumber.type(R.id.editMobileNumber, mobile)
        addNumber.click(R.id.btnNext)
        val verify = open(next(addNumber), NumberVerificationActivity::class.java)
        // The number is passed on in an extra, and the code typed next is the one the server
        // logged for it.
        assertEquals(mobile, verify.intent.getStringExtra("mobile_number"))
        verify.type(R.id.pinView, TestSupport.fromLog(otpPattern))
        verify.click(R.id.btnNext)
        val vehicle = next(verify)
        assertEquals(SelectVehicleActivity::class.java.name, vehicle.component!!.className)
        assertEquals("signup", vehicle.getStringExtra("from_screen"))
        // Verifying the code updates the saved user and keeps the same auth key.
        assertEquals(1, storedUser().mobileVerified)
        assertEquals(storedUser().authKey, prefs.getString("auth_key", null))
    }

    @Test
    fun otpIsCheckedAndResentAfterTheTimer() {
        val mobile = newMobile()
        account(TestSupport.newEmail(), mobile)
        // Read right after seeding, so this is the first code sent for this number.
        val first = TestSupport.fromLog(otpPattern)
        prefs.edit().putString("pref_fcm_token", "fcm-token-test").commit()
        val verify = Robolectric.buildActivity(NumberVerificationActivity::class.java, Intent()
            .putExtra("mobile_number", mobile).putExtra("country_code", "1")).setup().get()
        assertEquals(verify.getString(R.string.lbl_verification_msg_reg_number), verify.findViewById<TextView>(R.id.textOTPSendMessage).text)
        // An empty pin gives one message; "12", too short, gives the other.
        assertEquals(listOf(verify.getString(R.string.msg_please_enter_otp), verify.getString(R.string.msg_please_enter_valid_otp)),
            verify.messages(R.id.btnNext, {}, { verify.type(R.id.pinView, "12") }))
        // Picks a code sure to differ from the one sent: if the first code is 0000, it types 1111,
        // otherwise 0000.
        verify.type(R.id.pinView, if (first == "0000") "1111" else "0000")
        verify.click(R.id.btnNext)
        TestSupport.waitFor { dialog() != null }
        assertEquals("Invalid OTP", dialog())

        // The log size before tapping resend; an unchanged size proves no request went out.
        val sent = TestSupport.server.log().size
        // While the countdown runs, resend sends nothing.
        verify.click(R.id.btnResend)
        assertEquals(sent, TestSupport.server.log().size)
        // Sixty seconds of looper time end the countdown, and the button shows the resend label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals(verify.getString(R.string.lbl_resend), verify.findViewById<TextView>(R.id.btnResend).text)
        verify.click(R.id.btnResend)
        // The second resend adds to the log and confirms with a snackbar; the label then shows the
        // countdown again.
        TestSupport.waitFor { TestSupport.server.log().size > sent && verify.snackbar() == "OTP has been resent to your mobile number" }
        assertTrue(verify.findViewById<TextView>(R.id.btnResend).text.startsWith("Resend In"))
        // The newest logged code is the one just resent.
        verify.type(R.id.pinView, TestSupport.fromLog(otpPattern))
        verify.click(R.id.btnNext)
        assertEquals(SelectVehicleActivity::class.java.name, next(verify).component!!.className)
    }

    @Test
    fun forgottenPasswordIsResetByEmailAndSignsIn() {
        val email = TestSupport.newEmail()
        completeAccount(email)
        var login = login()
        login.type(R.id.editEmail, email)
        // The email typed on login is carried over to the forgot-password screen.
        login.click(R.id.txtForgotPass)
        val forgot = open(next(login), ForgotPasswordActivity::class.java)
        assertEquals(email, forgot.findViewById<EditText>(R.id.editEmail).text.toString())
        // A successful reset closes the screen and shows a toast.
        forgot.click(R.id.btnReset)
        TestSupport.waitFor { forgot.isFinishing }
        assertEquals("A temporary password has been sent to your email address", ShadowToast.getTextOfLatestToast())

        // A fresh login, so the temporary password is tried from a new screen.
        login = login()
        login.type(R.id.editEmail, email)
        // \S+ takes the whole password up to the next space.
        login.type(R.id.editPassword, TestSupport.fromLog("temporary password is (\\S+)"))
        login.click(R.id.btnLogin)
        assertEquals(HomeActivity::class.java.name, next(login).component!!.className)
    }

    @Test
    fun forgottenPasswordChecksTheEmail() {
        TestSupport.useBackend()
        // An empty data extra starts the email field blank.
        val forgot = Robolectric.buildActivity(ForgotPasswordActivity::class.java, Intent().putExtra("data", "")).setup().get()
        assertEquals(listOf(forgot.getString(R.string.msg_please_enter_email_address), forgot.getString(R.string.msg_please_enter_valid_email_address)),
            forgot.messages(R.id.btnReset, {}, { forgot.type(R.id.editEmail, "nobody@") }))
        forgot.type(R.id.editEmail, TestSupport.newEmail())
        forgot.click(R.id.btnReset)
        TestSupport.waitFor { dialog() != null }
        // An unknown address is rejected by the server, and the screen stays open so the user can
        // correct it.
        assertEquals("No account is registered with this email address", dialog())
        assertFalse(forgot.isFinishing)
    }

    /**
     * Waits for app_settings, as login() does, so the settings request is done before the test
     * goes on.
     */
    private fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        .also { TestSupport.waitFor { prefs.contains("app_settings") } }

    @Test
    fun passwordIsChangedFromSettings() {
        val email = TestSupport.newEmail()
        TestSupport.signedInUser(email)
        val home = home()
        home.click(R.id.llSettings)
        home.click(R.id.cvChangePassword)
        val change = open(next(home), ChangePasswordActivity::class.java)
        // The chain, in order: an empty form gives the current-password message; a 3-character new
        // password gives the length message; "newsecret1" against "newsecret2" gives the mismatch
        // message.
        assertEquals(listOf(change.getString(R.string.msg_please_enter_current_password),
            change.getString(R.string.msg_new_password_length),
            change.getString(R.string.msg_new_password_and_confirm_password_not_mathcing)),
            change.messages(R.id.btnSave, {}, { change.type(R.id.editCurrentPassword, "wrongpass1"); change.type(R.id.editNewPassword, "new") },
                { change.type(R.id.editNewPassword, "newsecret1"); change.type(R.id.editConfirmPass, "newsecret2") }))
        change.type(R.id.editConfirmPass, "newsecret1")
        change.click(R.id.btnSave)
        TestSupport.waitFor { dialog() != null }
        // The wrong current password passes local checks and is rejected by the server.
        assertEquals("Current password is incorrect", dialog())

        change.type(R.id.editCurrentPassword, "secret123")
        change.click(R.id.btnSave)
        TestSupport.waitFor { change.isFinishing }
        assertEquals("Password changed successfully", ShadowToast.getTextOfLatestToast())
        // Signing in through the API with the new password confirms that the server changed it.
        val signIn = auth().signIn(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, email, "newsecret1", "1", "1", null, null, null)
        assertEquals(200, signIn.execute().body()!!.responseCode)
    }

    @Test
    fun socialAccountsHaveNoPasswordToChange() {
        LoginManager.testAccountEmail = TestSupport.newEmail()
        val login = login()
        login.click(R.id.btnFbLogin)
        // The Facebook sign-in creates the account with no password.
        answer(login, LoginManager.REQUEST_CODE, Activity.RESULT_OK)
        // Consumes the screen opened after sign-in so it does not interfere with Home's checks.
        next(login)
        val home = home()
        home.click(R.id.llSettings)
        // Settings hides the change-password card for a Facebook account.
        assertEquals(View.GONE, home.findViewById<View>(R.id.cvChangePassword).visibility)
    }

    @Test
    fun signOutFromTheDrawerClearsTheSessionAndShowsLogin() {
        val key = TestSupport.signedInUser().authKey!!
        val home = home()
        home.click(R.id.llLogout)
        assertEquals(LoginActivity::class.java.name, next(home).component!!.className)
        assertTrue(home.isFinishing)
        // All three session keys must be removed, not just emptied.
        listOf("user_info", "user_id", "auth_key").forEach { assertFalse(it, prefs.contains(it)) }
        // Polls the profile call with the old key until it returns 203.
        TestSupport.waitFor { users().getProfile(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, key).execute().body()!!.responseCode == 203 }
    }

    @Test
    fun staleSessionSignsOutTheSameWay() {
        val key = TestSupport.signedInUser().authKey!!
        // The session ends on the server first, so Home finds it stale on its own.
        users().signOut(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, key).execute()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val login = next(home)
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // These flags clear the back stack, so back cannot return to Home.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
        assertTrue(home.isFinishing)
        listOf("user_info", "user_id", "auth_key").forEach { assertFalse(it, prefs.contains(it)) }
    }

    /** An account without a number (status 1) signs in, adds and verifies it: the token must be there by then. */
    @Test
    fun fcmTokenIsStoredWhereSignInAndVerificationReadIt() {
        val email = TestSupport.newEmail()
        account(email)
        val login = login()
        // login() alone must have stored the device token, before any sign-in tap.
        val token = FirebaseInstanceId.getInstance().instanceId.result.token
        assertEquals(token, prefs.getString("pref_fcm_token", null))
        val mobile = newMobile()
        login.type(R.id.editEmail, email)
        login.type(R.id.editPassword, "secret123")
        login.click(R.id.btnLogin)
        // The Intent carries no extras in this path.
        val addNumber = open(next(login).also { assertNull(it.extras) }, AddNumberActivity::class.java)
        addNumber.type(R.id.editMobileNumber, mobile)
        addNumber.click(R.id.btnNext)
        val verify = open(next(addNumber), NumberVerificationActivity::class.java)
        verify.type(R.id.pinView, TestSupport.fromLog(otpPattern))
        verify.click(R.id.btnNext)
        assertEquals(SelectVehicleActivity::class.java.name, next(verify).component!!.className)

        // A refreshed token replaces the stored one.
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken("fcm-token-refreshed")
        assertEquals("fcm-token-refreshed", prefs.getString("pref_fcm_token", null))
    }
}
