/*
 * Checks the small rules the app's screens build on: email and password checks, card brand parsing
 * and masking, date, relative time and number formats, the signed request header values, a parcel
 * round trip of a booking request, and the parking spot filter. Each test runs under Robolectric,
 * so views, parcels and resources behave as they do on a device.
 */
package com.bravolor

import android.os.Parcel
import android.widget.EditText
import com.bravolor.model.BookingRequestData
import com.bravolor.model.ParkingSpotFilter
import com.bravolor.util.ApiConfig
import com.bravolor.util.AppUtils
import com.bravolor.util.CardType
import com.bravolor.util.CardUtils
import com.bravolor.util.DateFormats
import com.bravolor.util.RelativeTimeFormatter
import com.bravolor.util.fixTwoDigit
import com.google.gson.Gson
import com.network.model.UserBookingResponseData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.MessageDigest
import java.util.TimeZone

/** The rules the jobs rest on in the network, model and util packages. */
@RunWith(RobolectricTestRunner::class)
class FoundationRulesTest {
    /**
     * A getter rather than a stored value, so each use reads the application Robolectric set up
     * for the current test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun emailAndPasswordRules() {
        val email = EditText(context)
        email.setText("a.b+c@example.com")
        assertTrue(AppUtils.isValidEmail(email))
        email.setText("a@b")
        assertFalse(AppUtils.isValidEmail(email))
        assertFalse(AppUtils.isValidPassword("1234567"))
        assertTrue(AppUtils.isValidPassword("12345678"))
        assertTrue(AppUtils.isValidPassword("123456789012345"))
        // Password length bounds: 7 characters fail, 8 and 15 pass, and 16 fail, so the accepted
        // range is 8 to 15.
        assertFalse(AppUtils.isValidPassword("1234567890123456"))
        assertFalse(AppUtils.isPasswordMatch("secret123", "secret124"))
    }

    @Test
    fun cardBrandsAndMasks() {
        assertEquals(CardType.VISA, CardUtils.parseCardType("visa"))
        // Lower-case "visa" still gives VISA, and both an unknown name and null give INVALID
        // rather than throwing.
        assertEquals(CardType.AMEX, CardUtils.parseCardType("American Express"))
        assertEquals(CardType.INVALID, CardUtils.parseCardType("Unknown"))
        assertEquals(CardType.INVALID, CardUtils.parseCardType(null))
        assertEquals("**** **** **** 4242", CardUtils.maskCardNumber("4242", CardType.VISA))
        // Each brand has its own grouping. Amex shows groups of 4, 6 and 5 with the last four
        // digits at the end. Diners splits the last four across its final two groups, as "**12
        // 34".
        assertEquals("**** ****** ****0005", CardUtils.maskCardNumber("0005", CardType.AMEX))
        assertEquals("**** **** **12 34", CardUtils.maskCardNumber("1234", CardType.DINERS))
        // Given fewer than four digits, the mask shows only stars.
        assertEquals("**** **** **** ****", CardUtils.maskCardNumber("123", CardType.DINERS))
        assertNotEquals(CardType.VISA.iconResId, CardType.INVALID.iconResId)
    }

    @Test
    fun dateDurationAndPriceFormats() {
        val formatter = RelativeTimeFormatter()
        // 2025-03-01, -02, -03, -11 and -21 at 12:00 UTC
        val days = mapOf(1740830400 to "Sat, 1st Mar 2025 12:00 PM", 1740916800 to "Sun, 2nd Mar 2025 12:00 PM",
            1741003200 to "Mon, 3rd Mar 2025 12:00 PM", 1741694400 to "Tue, 11th Mar 2025 12:00 PM",
            1742558400 to "Fri, 21st Mar 2025 12:00 PM")
        // The ordinal dates are expected in UTC, so the default zone is swapped for the check and
        // restored in finally, which leaves later tests in the JVM on their original zone.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            days.forEach { (seconds, text) -> assertEquals(text, formatter.formatDayWithOrdinal(seconds)) }
        } finally {
            TimeZone.setDefault(zone)
        }
        val now = System.currentTimeMillis()
        // Here formatTimeAgo gets milliseconds, but in the Yesterday case it gets seconds, and
        // both are expected to read right. A time one minute in the future still counts as just
        // now.
        assertEquals("Just now", formatter.formatTimeAgo(now + 60_000, context))
        assertEquals("5 minutes ago", formatter.formatTimeAgo(now - 5 * 60_000 - 1000, context))
        assertEquals("Yesterday", formatter.formatTimeAgo((now - 30 * 3_600_000L) / 1000, context))
        // fixedDecimalFormat always keeps two decimals, while decimalFormat drops trailing zeros,
        // giving 3.5 and 2.
        assertEquals("3.50", DateFormats.fixedDecimalFormat.format(3.5))
        assertEquals("3.5", DateFormats.decimalFormat.format(3.5))
        assertEquals("2", DateFormats.decimalFormat.format(2.0))
        assertEquals("12.00", fixTwoDigit.format(12))
    }

    @Test
    fun timeAgoCountsDaysUpToThirtyThenMonths() {
        val formatter = RelativeTimeFormatter()
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        assertEquals("3 days ago", formatter.formatTimeAgo(now - 3 * day - 1000, context))
        assertEquals("27 days ago", formatter.formatTimeAgo(now - 27 * day - 1000, context))
        // A 40-day gap is past thirty days, so it is counted in months: 40 days gives 1.
        assertEquals("1 months ago", formatter.formatTimeAgo(now - 40 * day, context))
        // A gap of 365 days, given in seconds, comes out as 12 months.
        assertEquals("12 months ago", formatter.formatTimeAgo((now - 365 * day) / 1000, context))
    }

    @Test
    fun headerValuesAreFreshAndSigned() {
        val nonce = ApiConfig.nonce
        val timestamp = ApiConfig.timestamp
        val token = ApiConfig.token
        // Each read of nonce yields a new value.
        assertNotEquals(nonce, ApiConfig.nonce)
        // timestamp is whole seconds since the epoch, within one second of the clock.
        assertTrue(Math.abs(timestamp.toLong() - System.currentTimeMillis() / 1000) <= 1)
        // token must equal the lower-case hex SHA-256 of nonce followed by timestamp.
        val expected = MessageDigest.getInstance("SHA-256").digest((nonce + timestamp).toByteArray())
            .joinToString("") { "%02x".format(it) }
        assertEquals(expected, token)
    }

    @Test
    fun bookingSurvivesParcelRoundTrip() {
        // Gson maps the backend's field names, such as iUserBookingId, onto
        // UserBookingResponseData, including the nested spot, vehicle, payment and cancellation
        // objects.
        val booking = Gson().fromJson("""{"iUserBookingId":7,"tiParkingUnitType":2,"fParkingForTime":3.0,
            "fTotalParkingAmount":61.5,"iParkingFromDatetime":1740830400,"tiIsActive":1,
            "parkingSpotDetail":{"iParkingSpotId":4,"vAddress":"1 Main St"},
            "vehicleDetail":{"iVehicleId":9,"vPlateNumber":"AB123"},
            "paymentDetail":[{"iUserBookingPaymentId":1,"fTotalPayAmount":61.5}],
            "cancellationDetail":[{"vCancellationRequestDesc":"plans changed","tiRequestStatus":0}]}""",
            UserBookingResponseData::class.java)
        val request = BookingRequestData(2, "Medium", 9, 4, 12, 2, 3f, 61.5f, booking)
        val parcel = Parcel.obtain()
        request.writeToParcel(parcel, 0)
        // writeToParcel leaves the position at the end. Rewinding to 0 lets CREATOR read the
        // fields back in the order they were written.
        parcel.setDataPosition(0)
        val copy = BookingRequestData.CREATOR.createFromParcel(parcel)
        assertEquals(request.parkingLotId, copy.parkingLotId)
        assertEquals(request.parkingAmount, copy.parkingAmount, 0f)
        // The nested booking must come back equal to the one put in, payment and cancellation
        // lists included.
        assertEquals(booking, copy.userBookingResponseData)
    }

    @Test
    fun parkingSpotFilterMatchesOnlyTheDefault() {
        // A filter with nothing set accepts any price.
        val filter = ParkingSpotFilter(false, null, null, null, null, null, null)
        assertTrue(filter.matches(5, 80))
        filter.minPrice = 10; filter.maxPrice = 50
        // Both bounds are inclusive, so 10 and 50 pass a range of 10 to 50. A missing price fails
        // once a range is set.
        assertTrue(filter.matches(10, 50))
        assertFalse(filter.matches(10, null))
        filter.vehicleTypeIds = arrayListOf()
        // An empty vehicle type list rules nothing out.
        assertTrue(filter.matches(10, 50))
        filter.costType = 1
        // Setting costType makes the same spot fail, which is why only the default cost type
        // matches.
        assertFalse(filter.matches(10, 50))
        // reset with default app settings clears every condition, and isApplied turns false.
        filter.reset(com.network.model.AppSettingResponseData())
        assertTrue(filter.matches(1, 2))
        assertFalse(filter.isApplied)
    }
}
