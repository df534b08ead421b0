/*
 * Subclasses call setUpToolbar or resetToolbar after setContentView, since both look up
 * R.id.toolbar in the inflated layout. Objects are kept in preferences as Gson JSON and rebuilt
 * into the class the caller names. At most one progress dialog is referenced at a time. Network
 * code shows it before a call and dismisses it in the callbacks, and non-success response codes
 * end in handleError.
 */
package com.bravolor.ui.base

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.support.design.widget.Snackbar
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.bravolor.ui.activities.auth.LoginActivity
import com.bravolor.user.R
import com.bravolor.util.AppUtils
import com.bravolor.util.PrefsHelper
import com.bravolor.util.PrefsHelper.putValue
import com.google.gson.Gson
import java.text.DecimalFormat

/**
 * Base of every screen: toolbar, stored preferences, progress, messages, server errors and the
 * labels shared by the booking screens and their adapters.
 */
open class BaseActivity : AppCompatActivity() {

    private var progressDialog: ProgressDialog? = null

    /**
     * Fetched from PrefsHelper on every read rather than held in a field.
     */
    val prefs: SharedPreferences
        get() = PrefsHelper.getPrefs(this)

    // Null when nothing is stored under the key.
    fun <T> getObjectPref(key: String, cls: Class<T>): T = Gson().fromJson(prefs.getString(key, null), cls)

    /**
     * Non-null values are stored as JSON, so getObjectPref can rebuild them with the same class;
     * null goes to putValue as it is, not serialized.
     */
    fun savePref(key: String, value: Any?) = prefs.putValue(key, if (value == null) null else Gson().toJson(value))

    fun setUpToolbar(title: String?) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The title goes into the layout's own textTitle view, so the action bar's built-in title
        // is turned off.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<TextView>(R.id.textTitle)?.text = title
        // The Up arrow always goes back.
        toolbar?.setNavigationOnClickListener { onBackPressed() }
    }

    // The home screen's toolbar: no title and no Up arrow (its drawer has its own button).
    fun resetToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
    }

    fun getActionBarCompat(): ActionBar? = supportActionBar

    fun showProgress(context: Context, message: String = "") {
        // Any earlier dialog is closed first. Replacing the reference without this would leave
        // that dialog on screen with nothing able to dismiss it.
        dismissProgressDialog()
        progressDialog = ProgressDialog(context).apply {
            setMessage(message)
            // The user cannot dismiss it; only dismissProgressDialog closes it.
            setCancelable(false)
            show()
        }
    }

    fun dismissProgressDialog() {
        progressDialog?.dismiss()
        // Clearing the reference makes repeated calls, or calls with no dialog, do nothing.
        progressDialog = null
    }

    fun showSnackbar(message: String?) {
        Snackbar.make(findViewById<View>(android.R.id.content)!!, message ?: "", Snackbar.LENGTH_LONG).show()
    }

    fun showToast(message: String?) = AppUtils.showToast(this, message ?: "")

    /**
     * 203: the session is stale, so the stored user is cleared and the login screen opens in a new
     * task. Anything else shows the message (the server-issue message when there is none).
     */
    open fun handleError(errorCode: Int?, message: String?) {
        // A finishing activity neither opens the login screen nor shows an alert.
        if (isFinishing) return
        if (errorCode == 203) {
            prefs.putValue("user_info", null)
            prefs.putValue("user_id", null)
            prefs.putValue("auth_key", null)
            startActivity(Intent(this, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            finish()
        } else {
            AppUtils.showAlertDialog(this, message = message ?: getString(R.string.msg_server_issue))
        }
    }

    // Shows or hides the password; the icon dims while the password shows.
    fun togglePasswordVisibility(editText: EditText, icon: ImageView) {
        // Masks out the variation bits to tell whether the text is currently hidden as a password.
        val hidden = editText.inputType and InputType.TYPE_MASK_VARIATION == InputType.TYPE_TEXT_VARIATION_PASSWORD
        editText.inputType = InputType.TYPE_CLASS_TEXT or
                if (hidden) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else InputType.TYPE_TEXT_VARIATION_PASSWORD
        icon.alpha = if (hidden) 0.5f else 1f
        // Keeps the cursor at the end of the text once the input type changes.
        editText.setSelection(editText.text.length)
    }

    // parkingUnitType 1 hour, 2 day, 3 month
    fun getDurationText(unitType: Int?): String = when (unitType) {
        // Null and every value other than 1 or 2 fall to "Month"; getRecurringDurationText below
        // does the same with "Monthly".
        1 -> "Hour"
        2 -> "Day"
        else -> "Month"
    }

    fun getRecurringDurationText(unitType: Int?): String = when (unitType) {
        1 -> "Hourly"
        2 -> "Daily"
        else -> "Monthly"
    }

    // The unit word that follows a value: 1 -> "Hour", 2.5 -> "Hours".
    fun pluralize(value: Float, unit: String): String = if (value == 1f) unit else unit + "s"

    /**
     * The dollar sign goes before whatever the caller's format yields, so a "0.00" DecimalFormat
     * turns 5f into "$5.00".
     */
    fun formatPrice(amount: Float, format: DecimalFormat): String = "$" + format.format(amount)

    // Cancellation request status: 0 pending, 1 approved, 2 rejected
    fun getRequestStatusLabel(status: Int): String = when (status) {
        // Status 0 and any unknown value, negatives included, read as "Pending".
        1 -> "Approved"
        2 -> "Rejected"
        else -> "Pending"
    }
}
