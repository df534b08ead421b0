package com.bravolor.util

import android.content.Context
import com.bravolor.user.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class RelativeTimeFormatter {

    private val timeZoneId = "UTC"
    private val locale: Locale = Locale.getDefault()
    private val millisPerSecond = 1000
    private val millisPerMinute = millisPerSecond * 60
    private val millisPerHour = millisPerMinute * 60
    private val millisPerDay = millisPerHour * 24
    private val millisPerMonth = millisPerHour * 720L

    /**
     * Formats the time difference between the given time and the current time into a
     * human-readable relative time string built from localized string resources.
     *
     * @param timeStamp The time value to be formatted, can be in seconds or milliseconds.
     * @param act The context used to access resources (like localized string messages).
     * @return A relative time string.
     */
    fun formatTimeAgo(timeStamp: Long, act: Context): String {
        var timeDate: Long // With this, seconds and milliseconds both are accepted in order to get relative time

        // Values below 10^12 are taken as seconds, so 1,700,000,000 becomes 1,700,000,000,000
        // while larger values pass through.
        timeDate = if (timeStamp < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            timeStamp * millisPerSecond
        } else {
            timeStamp
        }

        val now = System.currentTimeMillis()
        // Future or non-positive times fall back to "just now" rather than producing a negative
        // difference.
        if (timeDate > now || timeDate <= 0) {
            return act.resources.getString(R.string.lbl_just_now)
        }

        val diff = now - timeDate
        // The count is glued to the resource text with no separator, e.g. a difference of 125,000
        // ms gives "2" plus the minutes string.
        return if (diff < 1 * millisPerMinute) {
            act.resources.getString(R.string.lbl_just_now)

        } else if (diff < 2 * millisPerMinute) {
            act.resources.getString(R.string.lbl_a_minute_ago)

        } else if (diff < 50 * millisPerMinute) {
            (diff / millisPerMinute).toString() + act.resources.getString(R.string.lbl_minutes_ago)

        } else if ( diff < 90 * millisPerMinute) {
            // Differences of 50 to 89 minutes all read as one hour.
            act.resources.getString(R.string.lbl_an_hour_ago)

        } else if (diff < 24 * millisPerHour) {
            (diff / millisPerHour).toString() + act.resources.getString(R.string.lbl_hour_ago)

        } else if (diff < 48 * millisPerHour) {
            // Differences of 24 to 47 hours read as yesterday.
            act.resources.getString(R.string.lbl_yesterday)

        } else if (diff < millisPerMonth) {
            (diff / millisPerDay).toString() + act.resources.getString(R.string.lbl_days_ago)

        } else {
            (diff / millisPerMonth).toString() + act.resources.getString(R.string.lbl_months)
        }

    }

    /**
     * Formats the given day (in seconds) into a human-readable date with the appropriate ordinal suffix
     * (e.g., "1st", "2nd", "3rd", "4th"), and formats the time of day in a 12-hour format (AM/PM).
     *
     * @param seconds The time in seconds (UNIX timestamp).
     * @return A formatted date string with ordinal suffix (e.g., "Sat, 1st Mar 2025 12:00 PM").
     */
    fun formatDayWithOrdinal(seconds: Int?): String {
        // A null argument throws here. The value is widened to Long before the multiplication so
        // the product cannot overflow Int.
        val day = seconds!!.toLong()
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = day * millisPerSecond
        // Get day of month
        val formatter = SimpleDateFormat("d")
        // This and the final formatter both use the default time zone, so the suffix matches the
        // printed day.
        val dayOfMonth = formatter.format(calendar.time)

        // Format date
        val dateFormat: SimpleDateFormat
        // 11, 12 and 13 take "th", while 21 gives "21st" and 22 gives "22nd".
        if (dayOfMonth.endsWith("1") && !dayOfMonth.endsWith("11")) {
            dateFormat = SimpleDateFormat("EEE, d'st' MMM yyyy hh:mm aa")
        } else if (dayOfMonth.endsWith("2") && !dayOfMonth.endsWith("12")) {
            dateFormat = SimpleDateFormat("EEE, d'nd' MMM yyyy hh:mm aa")
        } else if (dayOfMonth.endsWith("3") && !dayOfMonth.endsWith("13")) {
            dateFormat = SimpleDateFormat("EEE, d'rd' MMM yyyy hh:mm aa")
        } else {
            dateFormat = SimpleDateFormat("EEE, d'th' MMM yyyy hh:mm aa")
        }
        return dateFormat.format(calendar.time)
    }

    /**
     * Unlike the other formatters here, this one formats in UTC with the locale captured when the
     * instance was built.
     */
    fun createDateFormat(format: String): SimpleDateFormat {
        val sdf = SimpleDateFormat(format, locale)
        sdf.timeZone = TimeZone.getTimeZone(timeZoneId)
        return sdf
    }

    /**
     * Only seconds and milliseconds are cleared, in the default time zone, so 10:42:37.512 becomes
     * 10:42:00.000.
     */
    fun truncateToMinute(date: Date): Date {
        val cal = Calendar.getInstance()
        cal.time = date
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0
        return cal.time
    }
}
