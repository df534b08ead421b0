/*
 * Stateless helpers for Android screens. They cover alert, confirm and two-button dialogs whose
 * clicks pass through small listener classes, pixel conversion, card masking and card-type
 * parsing, and keyboard hiding. They also check device time settings and connectivity, validate
 * input and compare times at minute level. isInternetConnected shows its alert through
 * showAlertDialog, and isWithinNightHours relies on truncateToMinute.
 */
package com.bravolor.util

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import com.bravolor.user.R

import java.util.Calendar
import java.util.Date
import java.util.regex.Pattern

object AppUtils {
    fun showToast(context: Context?, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    fun showAlertDialog(
        context: Context,
        title: String = context.getString(R.string.app_name),
        message: String?
    ) {

        // A null message means no dialog is shown at all, not an empty one.
        if (message == null) return


        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)

        builder.setMessage(message)

        // The only button just dismisses the dialog.
        builder.setPositiveButton("Ok", DismissClickListener)


        builder.show()
    }

    fun showConfirmDialog(
        context: Context,
        title: String = context.getString(R.string.app_name),
        message: String,
        listener: DialogInterface.OnClickListener
    ) {

        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)

        builder.setMessage(message)

        // Only one button is shown, and the caller's listener runs when it is tapped.
        builder.setPositiveButton("Ok", OkClickWrapper(listener))


        builder.show()
    }


    fun showTwoButtonDialog(
        context: Context,
        title: String = context.getString(R.string.app_name),
        message: String,
        positiveAction: String = context.getString(R.string.lbl_dialog_ok),
        negativeAction: String,
        positiveListener: DialogInterface.OnClickListener,
        negativeListener: DialogInterface.OnClickListener
    ) {

        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)

        builder.setMessage(message)

        builder.setPositiveButton(
            positiveAction,
            PositiveClickWrapper(positiveListener)
        )

        // Each button forwards to its own caller-supplied listener, which receives the dialog and
        // the button id.
        builder.setNegativeButton(negativeAction, NegativeClickWrapper(negativeListener))
        builder.show()
    }

    fun dpToPx(dp: Int): Int {
        // Uses system-wide metrics rather than a context, and truncates: with density 2.625, 10 dp
        // gives 26.25, returned as 26.
        val displayMetrics = Resources.getSystem().displayMetrics
        return (dp.toFloat() * displayMetrics.density).toInt()
    }

    val deviceModel: String?
        get() = Build.MODEL


    private val SDK_VERSION = Build.VERSION.SDK_INT.toString()


    /**
     * cardNumber is the trailing digits to append, and the card type picks the masked prefix.
     */
    fun maskCardNumber(cardNumber: String?, cardType: CardType): String {
        var strCard = "**** **** **** ****"
        if (cardType === CardType.VISA || cardType === CardType.MASTERCARD || cardType == CardType.DISCOVER) {
            strCard = "**** **** **** $cardNumber"
        } else if (cardType == CardType.JCB) {
            strCard = "**** **** **** ***$cardNumber"
        } else if (cardType == CardType.AMEX) {
            strCard = "**** ****** ****$cardNumber"
        } else if (cardType == CardType.DINERS) {
            // Diners needs at least four characters, since characters 0–1 and 2–3 form two groups:
            // "1234" gives "**** **** **12 34". Shorter input gets the fully masked default, and
            // null throws.
            if (cardNumber!!.length <= 3) {
                return strCard

            }
            strCard = "**** **** **" + cardNumber.substring(0, 2) + " " + cardNumber.substring(2, 4)
        } else if (cardType == CardType.INVALID) {
            strCard = "**** **** **** $cardNumber"
        }
        return strCard
    }

    fun truncateToMinute(mCurrentDate: Date): Date {
        // Calendar.getInstance uses the default time zone, and only seconds and milliseconds are
        // cleared.
        val cal = Calendar.getInstance()
        cal.time = mCurrentDate
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0
        return cal.time
    }


    fun hideKeyboard(activity: Activity) {
        // Does nothing when no view in the activity has focus.
        if (activity.currentFocus != null) {
            val inputManager = activity
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(activity.currentFocus.windowToken, 0)
        }
    }

    fun hideKeyboardFromView(activity: Activity, editText: EditText) {
        if (activity.currentFocus != null) {
            val inputManager = activity
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The focus check is on the activity, but the window token comes from the given
            // EditText.
            inputManager.hideSoftInputFromWindow(editText.windowToken, 0)
        }
    }


    fun parseCardType(cardScheme: String?): CardType {
        // Matching is exact apart from case, so "visa" matches. "Visa Electron", null or empty
        // input all give INVALID.
        if (!cardScheme.isNullOrEmpty()) {
            if ("VISA".equals(cardScheme, ignoreCase = true)) {
                return CardType.VISA
            } else if ("MasterCard".equals(cardScheme, ignoreCase = true)) {
                return CardType.MASTERCARD
            } else if ("American Express".equals(cardScheme, ignoreCase = true)) {
                return CardType.AMEX
            } else if ("Discover".equals(cardScheme, ignoreCase = true)) {
                return CardType.DISCOVER
            } else if ("Diners Club".equals(cardScheme, ignoreCase = true)) {
                return CardType.DINERS
            } else if ("JCB".equals(cardScheme, ignoreCase = true)) {
                return CardType.JCB
            }
        }

        return CardType.INVALID
    }

    fun updateEmptyView(items: List<Any>, emptyView: View) {
        emptyView.visibility = if (items.size > 0) View.GONE else View.VISIBLE
    }

    fun isAutoTimeEnabled(contentResolver: ContentResolver): Boolean {
        // getInt without a default throws SettingNotFoundException if a setting is absent.
        // Automatic time and automatic time zone must both be 1.
        val autoTimeZoneEnabled =
            Settings.Global.getInt(contentResolver, Settings.Global.AUTO_TIME_ZONE)
        val autoTimeEnabled =
            Settings.Global.getInt(contentResolver, Settings.Global.AUTO_TIME)
        return autoTimeZoneEnabled == 1 && autoTimeEnabled == 1
    }

    fun isInternetConnected(context: Context, showAlert: Boolean): Boolean {
        val cm = context
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A missing active network counts as disconnected.
        val networkInfo = cm.activeNetworkInfo
        val isConnected = networkInfo != null && networkInfo.isConnected
        if (!isConnected && showAlert) {
            val title = context.getString(R.string.app_name)
            val message = context.getString(R.string.default_internet_message)
            AppUtils.showAlertDialog(context, title, message)
        }
        return isConnected
    }


    fun isValidEmail(target: EditText): Boolean {
        val pattern = Pattern.compile("^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}\$")
        val matcher = pattern.matcher(target.text.toString())
        return matcher.matches()
    }

    fun isValidPassword(password: String): Boolean {
        // Only length is checked, 8 to 15 characters inclusive.
        return password.length in 8..15
    }

    fun isPasswordMatch(newPassword: String, confirmNewPass: String): Boolean {
        return newPassword == confirmNewPass
    }

    fun isWithinNightHours(
        mCurrentDate: Date,
        mNightStartDate: Date,
        mNightEndDate: Date
    ): Boolean {


        // Truncating all three makes the comparison minute-precise, so 22:00:45 equals a 22:00
        // start.
        val currentDateCompare = truncateToMinute(mCurrentDate)
        val startDateCompare = truncateToMinute(mNightStartDate)
        val endDateCompare = truncateToMinute(mNightEndDate)

        // Both ends count as inside. Full dates are compared, so a time strictly between matches
        // only when the start precedes the end.
        return (currentDateCompare.compareTo(startDateCompare) == 0 || currentDateCompare.compareTo(endDateCompare) == 0 ||
                currentDateCompare.after(startDateCompare) && currentDateCompare.before(
            endDateCompare
        ))
    }
}
