/*
 * Drives the booking flow screen by screen: each helper builds the next activity from the intent
 * the previous one started, so extras travel between screens as they do in the app. durationScreen
 * and paymentScreen chain spot details, length of stay, vehicle choice and payment. payByCard adds
 * the card-picker round trip, with the result handed back by hand. Tests assert shown prices,
 * alerts, snackbars and toasts, and read bookings straight from the server through BookingApi to
 * check what was stored. Every test starts from a fresh backend with a signed-in user and with
 * automatic time settings switched on.
 */
package com.bravolor

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import com.braintreepayments.api.PayPal
import com.bravolor.events.BookingEvent
import com.bravolor.events.EventType
import com.bravolor.model.BookingRequestData
import com.bravolor.ui.activities.HomeActivity
import com.bravolor.ui.activities.ParkingSpotDetailsActivityNew
import com.bravolor.ui.activities.booking.BookingDurationActivity
import com.bravolor.ui.activities.booking.BookingHistoryDetailsActivity
import com.bravolor.ui.activities.booking.PaymentMethodActivity
import com.bravolor.ui.activities.stripe.CardListActivity
import com.bravolor.ui.activities.vehicle.SelectVehicleActivity
import com.bravolor.user.R
import com.bravolor.util.ApiConfig
import com.bravolor.util.PrefsHelper
import com.bravolor.util.RelativeTimeFormatter
import com.network.ApiClient
import com.network.api.BookingApi
import com.network.model.UserBookingResponse
import com.network.model.UserBookingResponseData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Book a spot, pay by card or PayPal, leave without paying, extend. */
@RunWith(RobolectricTestRunner::class)
class BookAndPayJobsTest {
    @Before
    fun setUp() {
        TestSupport.freshBackend()
        TestSupport.signedInUser()
        // A device keeps these settings (on by default); Robolectric starts without them.
        for (key in listOf(Settings.Global.AUTO_TIME, Settings.Global.AUTO_TIME_ZONE))
            // The value 1 turns each setting on. halfHourStepsAndTheHourlyCap later sets AUTO_TIME
            // to 0 to reach the app's date-change warning.
            Settings.Global.putInt(RuntimeEnvironment.getApplication().contentResolver, key, 1)
    }

    /**
     * setup() takes the activity through create, start, resume and visible. When it returns, the
     * views exist and the screen's initial requests have been issued.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent).setup().get()

    /**
     * Polls until the activity has started another one, then checks the target class by name.
     * Robolectric's nextStartedActivity takes the intent off its queue, so each start can be read
     * only once; call this exactly once per navigation.
     */
    private fun started(from: Activity, cls: Class<*>): Intent {
        var started: Intent? = null
        TestSupport.waitFor { started = shadowOf(from).nextStartedActivity; started != null }
        assertEquals(cls.name, started!!.component!!.className)
        return started!!
    }

    private fun <T : Activity> next(from: Activity, cls: Class<T>): T = open(cls, started(from, cls))

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    /**
     * Waits for the newest dialog that is both showing and contains the given view. This tells the
     * wanted dialog apart from any other dialog shown before or during the wait.
     */
    private fun dialogWith(id: Int): Dialog {
        TestSupport.waitFor { ShadowDialog.getLatestDialog()?.run { isShowing && findViewById<View>(id) != null } == true }
        return ShadowDialog.getLatestDialog()
    }

    /** Waits for the app's message dialog, checks its message and confirms it. */
    private fun confirmAlert(message: String) {
        // Only a showing AlertDialog ends the wait, so while any other kind of dialog is the
        // latest one, polling continues.
        TestSupport.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(message, dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * Fetches the booking straight from the server using the stored auth_key, bypassing the
     * screens, so tests can check payment and deletion state directly.
     */
    private fun booking(id: Int): UserBookingResponse = ApiClient().createService(BookingApi::class.java).getBooking(ApiConfig.nonce,
        ApiConfig.timestamp, ApiConfig.token, PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).getString("auth_key", "")!!, id, null)
        .execute().body()!!

    /** Spot details → Book now on the first vehicle-type row → the loaded length-of-stay screen. */
    private fun durationScreen(spotId: Int): BookingDurationActivity {
        // The spot id travels in the "data" extra. Waiting for more than one row in the details
        // list keeps Book now from being pressed before the spot's rows have loaded.
        val details = open(ParkingSpotDetailsActivityNew::class.java,
            Intent(RuntimeEnvironment.getApplication(), ParkingSpotDetailsActivityNew::class.java).putExtra("data", spotId))
        TestSupport.waitFor { details.findViewById<RecyclerView>(R.id.rvSpotDetails).adapter!!.itemCount > 1 }
        click(details, R.id.btnBookNow)
        val duration = next(details, BookingDurationActivity::class.java)
        // A non-empty cost text is taken as the sign that prices have loaded and the duration
        // screen is ready to use.
        TestSupport.waitFor { text(duration, R.id.textCost).isNotEmpty() }
        return duration
    }

    /** Next on the length of stay → pick the listed vehicle → the booking is created → payment screen. */
    private fun paymentScreen(duration: BookingDurationActivity): PaymentMethodActivity {
        click(duration, R.id.btnNext)
        val select = next(duration, SelectVehicleActivity::class.java)
        TestSupport.waitFor { select.findViewById<RecyclerView>(R.id.rvSelectVehicle).adapter!!.itemCount > 0 }
        click(select, R.id.btnNext)
        return next(select, PaymentMethodActivity::class.java)
    }

    /** The card picker (CardListActivity "select_card") answers with the default card; the payment-done dialog closes. */
    private fun payByCard(payment: PaymentMethodActivity) {
        click(payment, R.id.llCreditCard)
        // The picker is started for a result, so its intent is read from
        // nextStartedActivityForResult. The CardListActivity is then built from that intent by
        // hand.
        val pick = shadowOf(payment).nextStartedActivityForResult
        assertEquals("select_card", pick.intent.getStringExtra("from_screen"))
        val cards = open(CardListActivity::class.java, pick.intent)
        TestSupport.waitFor { cards.findViewById<RecyclerView>(R.id.rvUserCard).adapter!!.itemCount == 1 }
        click(cards, R.id.btnNext)
        // Separately built activities do not exchange results on their own here. The picker's
        // result code and intent are therefore fed back into the payment screen manually.
        shadowOf(payment).receiveResult(pick.intent, shadowOf(cards).resultCode, shadowOf(cards).resultIntent)
        // The payment-done dialog is found by its imgCancel view and closed through that same
        // view.
        val done = dialogWith(R.id.imgCancel)
        done.findViewById<View>(R.id.imgCancel).performClick()
    }

    @Test
    fun bookASpotForTwoDays() {
        val duration = durationScreen(4)
        assertEquals("Hourly", text(duration, R.id.textDurationType))
        assertEquals("$2.00", text(duration, R.id.textCost))
        click(duration, R.id.rbDaily)
        TestSupport.waitFor { text(duration, R.id.tvDurationUnit) == "Day" }
        click(duration, R.id.imgAdd)
        // After switching to Daily, one tap of add gives 2 days. At the $14.00 daily rate that
        // costs 2 × $14.00 = $28.00.
        assertEquals("2 Days $28.00", "${text(duration, R.id.textDuration)} ${text(duration, R.id.tvDurationUnit)} ${text(duration, R.id.textCost)}")

        val payment = paymentScreen(duration)
        // The $28.00 for 2 days at $14.00, plus the $1.50 convenience fee, gives the $29.50 total.
        assertEquals(listOf("Per Day", "AB123", "$14.00", "2", "$1.50", "$29.50"),
            listOf(R.id.textPlanType, R.id.textVehicleNumber, R.id.textCostPerUnit, R.id.tvParkingForTime, R.id.tvConvenienceFee,
                R.id.textTotalCost).map { text(payment, it) })
    }

    @Test
    fun aUnitTheLotDoesNotOfferRestoresThePreviousOne() {
        val duration = durationScreen(4)
        click(duration, R.id.rbDaily)
        TestSupport.waitFor { text(duration, R.id.tvDurationUnit) == "Day" }
        // Spot 4 has no monthly price, so choosing Monthly raises the not-available alert. Once it
        // is confirmed, Daily must be checked again with its $14.00 cost, and the screen must stay
        // open.
        click(duration, R.id.rbMonthly)
        confirmAlert("Parking Spot not Available")
        TestSupport.waitFor { duration.findViewById<RadioButton>(R.id.rbDaily).isChecked && text(duration, R.id.textCost) == "$14.00" }
        assertFalse(duration.isFinishing)
    }

    @Test
    fun aTypeWithoutHourlyStaysOpensOnTheFirstUnitItOffers() {
        val details = open(ParkingSpotDetailsActivityNew::class.java,
            Intent(RuntimeEnvironment.getApplication(), ParkingSpotDetailsActivityNew::class.java).putExtra("data", 2))
        // Spot 2 lists three rows. The third is scrolled into view, and the looper is idled 100 ms
        // so its view holder exists before it is clicked.
        val list = details.findViewById<RecyclerView>(R.id.rvSpotDetails)
        TestSupport.waitFor { list.adapter!!.itemCount == 3 }
        list.scrollToPosition(2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        click(details, R.id.btnBookNow)
        val duration = next(details, BookingDurationActivity::class.java)
        TestSupport.waitFor { text(duration, R.id.textCost).isNotEmpty() }
        // That vehicle type offers no hourly stays, so the duration screen opens on Daily at
        // $28.00 instead of Hourly.
        assertEquals("Large Daily $28.00", "${text(duration, R.id.textVehicleType)} ${text(duration, R.id.textDurationType)} ${text(duration, R.id.textCost)}")
    }

    @Test
    fun theHourlyRateShownIsTheRateCharged() {
        val duration = durationScreen(1)
        assertEquals(View.VISIBLE, duration.findViewById<View>(R.id.cvNote).visibility)
        // After one add the duration reads 1. The cost shown is therefore one hour's price, and it
        // must equal the per-unit cost the payment screen charges.
        click(duration, R.id.imgAdd)
        assertEquals("1", text(duration, R.id.textDuration))
        val shown = text(duration, R.id.textCost)
        assertEquals(shown, text(paymentScreen(duration), R.id.textCostPerUnit))
    }

    @Test
    fun halfHourStepsAndTheHourlyCap() {
        val duration = durationScreen(3)
        // Spot 3 opens at half an hour for $0.75, which is $1.50 an hour.
        assertEquals("0.5 Hour $0.75", "${text(duration, R.id.textDuration)} ${text(duration, R.id.tvDurationUnit)} ${text(duration, R.id.textCost)}")
        // Minus at 0.5 leaves 0.5, so half an hour is the floor.
        click(duration, R.id.imgMinus)
        assertEquals("0.5", text(duration, R.id.textDuration))
        // Fifty half-hour steps from 0.5 would reach 25.5 hours. The count stops at the 23-hour
        // cap instead, and 23 × $1.50 = $34.50.
        repeat(50) { click(duration, R.id.imgAdd) }
        assertEquals("23 Hours $34.50", "${text(duration, R.id.textDuration)} ${text(duration, R.id.tvDurationUnit)} ${text(duration, R.id.textCost)}")
        // With automatic time off, Next shows the date-change warning toast. The started intent
        // must still carry the 23-hour request.
        Settings.Global.putInt(duration.contentResolver, Settings.Global.AUTO_TIME, 0)
        click(duration, R.id.btnNext)
        assertEquals(duration.getString(R.string.msg_total_cost_changes_if_device_date_changed), ShadowToast.getTextOfLatestToast())
        assertEquals(23f, shadowOf(duration).nextStartedActivity.getParcelableExtra<BookingRequestData>("booking_request_data").parkingForTime)
    }

    @Test
    fun aLotTakenMeanwhileEndsTheBookingAtHome() {
        val duration = durationScreen(4)
        // Two more paid bookings are made after the duration screen has loaded. By the time this
        // booking is created the lot is taken, so the not-available alert appears and the flow
        // returns to Home.
        repeat(2) { TestSupport.paidBooking() }
        click(duration, R.id.btnNext)
        val select = next(duration, SelectVehicleActivity::class.java)
        TestSupport.waitFor { select.findViewById<RecyclerView>(R.id.rvSelectVehicle).adapter!!.itemCount > 0 }
        click(select, R.id.btnNext)
        confirmAlert("Parking Spot not Available")
        started(select, HomeActivity::class.java)
    }

    @Test
    fun payWithSavedCardOpensTheBooking() {
        // The card must exist before the flow starts, so the picker lists exactly the one card
        // that payByCard waits for.
        TestSupport.savedCard()
        val payment = paymentScreen(durationScreen(4))
        payByCard(payment)
        // After payment the app opens the new booking's details, titled as an active booking.
        val details = next(payment, BookingHistoryDetailsActivity::class.java)
        TestSupport.waitFor { text(details, R.id.textTotalPrice).isNotEmpty() }
        assertEquals("Active Booking Details", text(details, R.id.textTitle))
        assertEquals("$3.50", text(details, R.id.textTotalPrice))
    }

    @Test
    fun payPalAnswersCancelledUnlessApproved() {
        val payment = paymentScreen(durationScreen(3))
        val id = payment.intent.getParcelableExtra<UserBookingResponseData>("booking_data").userBookingId!!
        click(payment, R.id.llPaypal)
        // Without approval the PayPal attempt answers cancelled. The test waits until the latest
        // dialog has closed before reading the snackbar.
        TestSupport.waitFor { ShadowDialog.getLatestDialog()?.isShowing == false }
        assertEquals("PayPal payment cancelled", text(payment, android.support.design.R.id.snackbar_text))
        // After the cancel, the server holds no payment for the booking.
        assertTrue(booking(id).responseData!!.paymentDetail!!.isEmpty())

        // Approving the next PayPal attempt makes the second click pay the same booking. The
        // server then reports it active, with payment type 2 on its first payment detail.
        PayPal.approveNextPaymentForTest()
        click(payment, R.id.llPaypal)
        dialogWith(R.id.imgCancel)
        val paid = booking(id).responseData!!
        assertEquals(1, paid.isActive)
        assertEquals(2, paid.paymentDetail!![0].paymentType)
    }

    @Test
    fun leavingThePaymentScreenCancelsTheUnpaidBooking() {
        val payment = paymentScreen(durationScreen(4))
        val id = payment.intent.getParcelableExtra<UserBookingResponseData>("booking_data").userBookingId!!
        // The subscriber is registered on the shared default EventBus. Unregistering it in finally
        // keeps it from hearing events in later tests, even when an assertion fails.
        val deleted = Deleted()
        EventBus.getDefault().register(deleted)
        try {
            payment.onBackPressed()
            assertTrue(payment.isFinishing)
            // Back on the unpaid payment screen deletes the booking on the server, which shows as
            // the lookup answering "Booking not found". It also posts exactly one DELETE event.
            TestSupport.waitFor { booking(id).responseMessage == "Booking not found" }
            TestSupport.waitFor { deleted.count == 1 }
        } finally {
            EventBus.getDefault().unregister(deleted)
        }
    }

    /** Counts the DELETE booking events that other screens hear. */
    class Deleted {
        var count = 0
        @Subscribe fun on(event: BookingEvent) { if (event.type == EventType.DELETE) count++ }
    }

    @Test
    fun aFailedLookupForAnotherUnitKeepsTheCurrentOne() {
        val duration = durationScreen(4)
        for (status in listOf(500, 0)) {
            // Each round makes the spot lookup fail: first with status 500 and an empty body, then
            // with status 0 and no body. Either way, the Daily choice is undone and Hourly at
            // $2.00 remains.
            TestSupport.server.answerForTest("parking-spot/4", status, if (status == 0) null else "")
            click(duration, R.id.rbDaily)
            // Waits until Hourly is checked again and the latest dialog has closed, so the
            // assertion reads the settled screen.
            TestSupport.waitFor { duration.findViewById<RadioButton>(R.id.rbHourly).isChecked && ShadowDialog.getLatestDialog()?.isShowing == false }
            assertEquals("Hourly $2.00", "${text(duration, R.id.textDurationType)} ${text(duration, R.id.textCost)}")
        }
    }

    @Test
    fun extendAnActiveBooking() {
        // With paidBooking's defaults, the booking lasts 2 hours, as the total duration of "2"
        // shows.
        val booked = TestSupport.paidBooking()
        val details = open(BookingHistoryDetailsActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), BookingHistoryDetailsActivity::class.java).putExtra("data_id", booked.userBookingId!!))
        TestSupport.waitFor { text(details, R.id.textTotalDuration) == "2" }
        click(details, R.id.btnExtendDuration)
        val toDuration = shadowOf(details).nextStartedActivityForResult
        val duration = open(BookingDurationActivity::class.java, toDuration.intent)
        // With 2 hours already used, the 23-hour hourly cap leaves 21 hours for an extension.
        assertEquals("21 Hours", text(duration, R.id.textMaximumDuration))
        click(duration, R.id.imgAdd)
        click(duration, R.id.btnNext)
        val toPayment = shadowOf(duration).nextStartedActivityForResult
        val payment = open(PaymentMethodActivity::class.java, toPayment.intent)
        // After the add, the extension comes to 2 hours, and the payment screen prices it at
        // $5.50.
        TestSupport.waitFor { text(payment, R.id.textTotalCost) == "$5.50" }
        payByCard(payment)
        // Results flow back in reverse order: payment to duration, then duration to details. Each
        // is passed by hand because the activities were built separately.
        shadowOf(duration).receiveResult(toPayment.intent, shadowOf(payment).resultCode, shadowOf(payment).resultIntent)
        shadowOf(details).receiveResult(toDuration.intent, shadowOf(duration).resultCode, shadowOf(duration).resultIntent)
        TestSupport.waitFor { text(details, R.id.textTotalDuration) == "4" }
        // The end date moves by the 2 extended hours, 2 × 3600 seconds added to parkingToDatetime.
        // It is formatted with the same formatter the screen uses.
        assertEquals(RelativeTimeFormatter().formatDayWithOrdinal(booked.parkingToDatetime!! + 2 * 3600), text(details, R.id.textEndDate))
    }

    @Test
    fun aBookingAtTheHourlyCapCannotBeExtended() {
        val booked = TestSupport.paidBooking(time = 23f)
        val details = open(BookingHistoryDetailsActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), BookingHistoryDetailsActivity::class.java).putExtra("data_id", booked.userBookingId!!))
        TestSupport.waitFor { text(details, R.id.textTotalDuration) == "23" }
        click(details, R.id.btnExtendDuration)
        TestSupport.waitFor { true }
        // At 23 hours the booking already sits at the hourly cap. Extend starts no activity and a
        // snackbar gives the reason instead.
        assertEquals(null, shadowOf(details).nextStartedActivityForResult)
        assertEquals("Hourly based booking cannot be extended for over 23 hours",
            text(details, android.support.design.R.id.snackbar_text))
    }
}
