/*
 * Covers the booking list and details screens, cancellation requests, receipts, payment history
 * and the saved-card list. Screens are reached either through HomeActivity's drawer or by opening
 * an activity with the extras it reads. Bookings and cards are prepared through TestSupport and
 * through direct BookingApi and CardApi calls made with the stored auth_key. Server state is read
 * back the same way to confirm what the screens did. Screens are chained by building each started
 * intent into the next activity, and results are handed back with receiveResult. Snackbars,
 * alerts, toasts and server log lines serve as the observed outcomes.
 */
package com.bravolor

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.bravolor.ui.activities.CancellationRequestActivity
import com.bravolor.ui.activities.HomeActivity
import com.bravolor.ui.activities.booking.BookingHistoryDetailsActivity
import com.bravolor.ui.activities.booking.BookingHistoryListActivity
import com.bravolor.ui.activities.booking.CancellationHistoryActivity
import com.bravolor.ui.activities.booking.PaymentHistoryActivity
import com.bravolor.ui.activities.stripe.AddCardActivity
import com.bravolor.ui.activities.stripe.CardListActivity
import com.bravolor.user.R
import com.bravolor.util.ApiConfig
import com.bravolor.util.PrefsHelper
import com.network.ApiClient
import com.network.api.BookingApi
import com.network.api.CardApi
import com.google.gson.Gson
import com.network.model.UserBookingResponseData
import com.network.model.UserCardResponseData
import org.junit.Assert.assertEquals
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
import java.time.Duration

/** My bookings and their details, cancellation, receipt, payment history, saved cards. */
@RunWith(RobolectricTestRunner::class)
class BookingsAndCardsJobsTest {
    @Before
    fun setUp() {
        TestSupport.freshBackend()
        TestSupport.signedInUser()
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every direct API call is authenticated with the auth_key stored for the signed-in user.
     */
    private fun auth() = PrefsHelper.getPrefs(app).getString("auth_key", "")!!

    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T = Robolectric.buildActivity(cls, intent).setup().get()

    /**
     * Polls for the started intent, checks its class and builds it. Robolectric removes the intent
     * once read, so each navigation is consumed exactly once.
     */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        var started: Intent? = null
        TestSupport.waitFor { started = shadowOf(from).nextStartedActivity; started != null }
        assertEquals(cls.name, started!!.component!!.className)
        return open(cls, started!!)
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    private fun visible(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Maps every adapter position to its row view. findViewHolderForAdapterPosition gives null for
     * rows that are not laid out, so this suits lists short enough to fit on screen.
     */
    private fun rows(a: Activity, id: Int) = a.findViewById<RecyclerView>(id).run { (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView } }
    /**
     * Identifies an icon by the resource id Robolectric recorded when the drawable was created, so
     * tests compare ids rather than pixels.
     */
    private fun icon(row: View, id: Int) = shadowOf(row.findViewById<ImageView>(id).drawable).createdFromResId

    private fun snackbar(a: Activity): String {
        TestSupport.waitFor { TestSupport.lastSnackbar(a) != null }
        val text = TestSupport.lastSnackbar(a)!!
        // Idling five seconds after reading lets the shown snackbar's timed work run out before
        // the test continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        return text
    }

    private fun latestAlert(): AlertDialog {
        TestSupport.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Opens a booking's details by id and waits until the total price is filled in, which is the
     * sign used throughout that the booking has loaded.
     */
    private fun details(id: Int): BookingHistoryDetailsActivity {
        val details = open(BookingHistoryDetailsActivity::class.java, Intent(app, BookingHistoryDetailsActivity::class.java).putExtra("data_id", id))
        TestSupport.waitFor { text(details, R.id.textTotalPrice).isNotEmpty() }
        return details
    }

    private fun homeDrawer(item: Int): HomeActivity {
        val home = open(HomeActivity::class.java)
        TestSupport.waitFor { true }
        click(home, item)
        TestSupport.waitFor { true }
        return home
    }

    private fun cards() = ApiClient().createService(CardApi::class.java)
    /**
     * Returns the card list's responseData, which tests check for isDefault, cardNo and cardToken.
     */
    private fun serverCards() = cards().getCards(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, auth()).execute().body()!!.responseData
    private fun addServerCard(token: String) = cards().addCard(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, auth(), token).execute()

    /** A paid booking whose stay has ended, so it belongs to the history. */
    private fun endedBooking(spotId: Int = 4, unit: Int = 1): UserBookingResponseData {
        val booked = TestSupport.paidBooking(spotId, unit, 1f)
        // The server marks the booking finished at once, so it counts as history without waiting
        // out its stay.
        TestSupport.server.endBookingForTest(booked.userBookingId!!)
        return booked
    }

    @Test
    fun myActiveBookingShowsItsGatePinAndCountsDown() {
        val booked = TestSupport.paidBooking(spotId = 2, unit = 2, time = 1f)
        val home = homeDrawer(R.id.llBookings)
        click(home, R.id.llActiveBooking)
        val list = next(home, BookingHistoryListActivity::class.java)
        // The active list must show exactly this one booking before its row is read.
        TestSupport.waitFor { list.items.size == 1 }
        val row = rows(list, R.id.rvHistory)[0]
        assertEquals("Oakridge Gated Lot - Oakridge Centre", text(row, R.id.textTitle))
        row.findViewById<View>(R.id.llHistory).performClick()

        val details = next(list, BookingHistoryDetailsActivity::class.java)
        TestSupport.waitFor { text(details, R.id.textTotalPrice).isNotEmpty() }
        assertEquals(booked.userBookingId, details.intent.getIntExtra("data_id", 0))
        assertEquals(listOf("Active Booking Details", "OAK-101", "2580", "$16.50"),
            listOf(R.id.textTitle, R.id.textLotCode, R.id.textGatePin, R.id.textTotalPrice).map { text(details, it) })
        // The countdown starts just under 24 hours. Passing the text as the assertion message
        // shows its actual value if the check fails.
        assertTrue(text(details, R.id.textActiveTimeLeft), text(details, R.id.textActiveTimeLeft).startsWith("23 : 59 : "))
        // One minute of looper time must tick the countdown down to 23 : 58, which shows it is
        // driven by the main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertTrue(text(details, R.id.textActiveTimeLeft), text(details, R.id.textActiveTimeLeft).startsWith("23 : 58 : "))
    }

    @Test
    fun historyHoldsOnlyEndedBookingsPageByPage() {
        // Eleven ended bookings are one more than the first page of ten holds.
        val ended = (1..11).map { endedBooking().userBookingId }
        val active = TestSupport.paidBooking()
        // A further booking is created but not paid, so History must leave it out alongside the
        // active one.
        ApiClient().createService(BookingApi::class.java).createBooking(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, auth(),
            3, 11, active.vehicleDetail!!.vehicleId!!, 1, 1f).execute()
        val home = homeDrawer(R.id.llBookings)
        click(home, R.id.llHistory)
        val list = next(home, BookingHistoryListActivity::class.java)
        assertEquals("History", text(list, R.id.textTitle))
        TestSupport.waitFor { list.items.size == 10 }
        // Scrolling to the tenth row triggers loading of the next page, which brings the eleventh
        // ended booking.
        list.findViewById<RecyclerView>(R.id.rvHistory).scrollToPosition(9)
        // Every item must be a booking, not some other row object, before the ids are compared.
        TestSupport.waitFor { list.items.size == 11 && list.items.all { it is UserBookingResponseData } }
        // History lists the newest first, so the ids appear in reverse order of creation.
        assertEquals(ended.reversed(), list.items.map { (it as UserBookingResponseData).userBookingId })
    }

    @Test
    fun requestACancellationAndSeeItInTheHistory() {
        val booked = TestSupport.paidBooking(unit = 2, time = 2f)
        val details = details(booked.userBookingId!!)
        // Before any request is made, both cancel and extend are offered for this booking.
        assertTrue(visible(details, R.id.llCancelBooking) && visible(details, R.id.btnExtendDuration))
        click(details, R.id.btnCancelBooking)
        val confirm = ShadowDialog.getLatestDialog()
        assertEquals(details.getString(R.string.msg_are_you_sure_you_want_to_cancel_this_booking), confirm.findViewById<TextView>(R.id.textAlertMessage).text.toString())
        confirm.findViewById<View>(R.id.textConfirm).performClick()
        val request = shadowOf(details).nextStartedActivityForResult
        // The form is started for a result with request code 7, and that same intent is later used
        // to hand the form's result back.
        assertEquals(7, request.requestCode)

        val form = open(CancellationRequestActivity::class.java, request.intent)
        form.findViewById<EditText>(R.id.editDescription).setText("Plans changed")
        click(form, R.id.btnSubmit)
        TestSupport.waitFor { form.isFinishing }
        assertEquals("Your cancellation request has been submitted", ShadowToast.getTextOfLatestToast())
        // The server logs the request text, and fromLog pulls the captured reason back out with
        // this pattern.
        assertEquals("Plans changed", TestSupport.fromLog("Cancellation request for booking #${booked.userBookingId} from \\S+: (.*)"))
        shadowOf(details).receiveResult(request.intent, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        // Once the form's result is handed back, the cancellation-history link appears while
        // cancel and extend disappear.
        TestSupport.waitFor { visible(details, R.id.llCancellationHistory) }
        assertTrue(!visible(details, R.id.llCancelBooking) && !visible(details, R.id.btnExtendDuration))

        click(details, R.id.llCancellationHistory)
        val history = next(details, CancellationHistoryActivity::class.java)
        TestSupport.waitFor { true }
        val row = rows(history, R.id.rvHistory).single()
        // The single request shows its reason and a Pending status.
        assertEquals(listOf("Plans changed", "Pending"), listOf(text(row, R.id.textReasonDesc), text(row, R.id.textStatus)))
    }

    @Test
    fun aCancellationNeedsAReasonAndHourlyBookingsOfferNone() {
        val form = open(CancellationRequestActivity::class.java,
            Intent(app, CancellationRequestActivity::class.java).putExtra("data", TestSupport.paidBooking(unit = 2, time = 1f).userBookingId!!))
        form.findViewById<EditText>(R.id.editDescription).setText("   ")
        click(form, R.id.btnSubmit)
        // A reason made only of spaces counts as empty and is refused with the enter-help message.
        assertEquals(form.getString(R.string.msg_enter_help_message), snackbar(form))

        val hourly = details(TestSupport.paidBooking().userBookingId!!)
        // With paidBooking's defaults, the booking offers no cancel option but keeps extend.
        assertTrue(!visible(hourly, R.id.llCancelBooking) && visible(hourly, R.id.btnExtendDuration))
    }

    @Test
    fun aFailedCancellationRequestSaysSo() {
        val form = open(CancellationRequestActivity::class.java,
            Intent(app, CancellationRequestActivity::class.java).putExtra("data", TestSupport.paidBooking(unit = 2, time = 1f).userBookingId!!))
        form.findViewById<EditText>(R.id.editDescription).setText("Plans changed")
        for (status in listOf(204, 500)) {
            // Each round makes the create call answer with the given status and an empty body. A
            // 204 and a 500 both produce the server-issue alert, and the form stays open.
            TestSupport.server.answerForTest("cancellation-request/create", status, "")
            click(form, R.id.btnSubmit)
            val alert = latestAlert()
            assertEquals(form.getString(R.string.msg_server_issue), alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
            alert.dismiss()
        }
        assertTrue(!form.isFinishing)
    }

    @Test
    fun anEmptyOrDatalessBookingPageShowsNoBookings() {
        // A 200 page whose responseData has paging fields but no booking list at all.
        val page = """{"responseCode":200,"responseMessage":"OK","responseData":{"page":0,"pageSize":10,"totalCount":0}}"""
        for ((status, body) in listOf(204 to "", 200 to page)) {
            TestSupport.server.answerForTest("user-booking", status, body)
            val list = open(BookingHistoryListActivity::class.java, Intent(app, BookingHistoryListActivity::class.java)
                .putExtra("data", arrayListOf(2, 3)).putExtra("title", "History").putExtra("is_active", 0))
            // Waits for any progress dialog to close before checking the empty state.
            TestSupport.waitFor { (ShadowDialog.getLatestDialog() as? ProgressDialog)?.isShowing != true }
            assertTrue(list.items.isEmpty() && visible(list, R.id.tvNoData))
        }
    }

    @Test
    fun theCountdownEndsWithItsScreenAndAMissingEndDateShowsNotAvailable() {
        val booked = TestSupport.paidBooking(spotId = 2, unit = 2, time = 1f)
        val screen = Robolectric.buildActivity(BookingHistoryDetailsActivity::class.java,
            Intent(app, BookingHistoryDetailsActivity::class.java).putExtra("data_id", booked.userBookingId!!)).setup()
        TestSupport.waitFor { text(screen.get(), R.id.textTotalPrice).isNotEmpty() }
        // Once the screen is destroyed, its countdown must stop: a minute of looper time leaves
        // the text unchanged.
        screen.pause().stop().destroy()
        val left = text(screen.get(), R.id.textActiveTimeLeft)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertEquals(left, text(screen.get(), R.id.textActiveTimeLeft))

        val stored = ApiClient().createService(BookingApi::class.java).getBooking(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token,
            auth(), booked.userBookingId!!, null).execute().body()!!
        // The stored booking is served again through data-class copies with parkingToDatetime
        // null, which leads to the not-available end date and a hidden countdown.
        TestSupport.server.answerForTest("user-booking/${booked.userBookingId}", 200,
            Gson().toJson(stored.copy(responseData = stored.responseData!!.copy(parkingToDatetime = null))))
        val details = details(booked.userBookingId!!)
        assertEquals(details.getString(R.string.not_available), text(details, R.id.textEndDate))
        assertTrue(!visible(details, R.id.textActiveTimeLeft))
    }

    @Test
    fun emailTheReceiptOfAnEndedBooking() {
        val booked = endedBooking(spotId = 2, unit = 2)
        val details = details(booked.userBookingId!!)
        // Ended bookings show a plain title and N/A in place of a gate pin.
        assertEquals(listOf("Booking Details", "N/A"), listOf(text(details, R.id.textTitle), text(details, R.id.textGatePin)))
        assertTrue(!visible(details, R.id.llActiveBooking) && visible(details, R.id.btnEmailReceipt))
        click(details, R.id.btnEmailReceipt)
        val alert = latestAlert()
        assertEquals("The receipt has been sent to your email address", alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The server log confirms the receipt request by booking id.
        assertEquals("${booked.userBookingId}", TestSupport.fromLog("Receipt for booking #(\\d+)"))
    }

    @Test
    fun paymentHistoryShowsTheCardPaymentAndAPayPalExtension() {
        val booked = TestSupport.paidBooking()
        // The booking is extended by one hour through the API with a PayPal nonce, which gives the
        // payment history its second row.
        ApiClient().createService(BookingApi::class.java).extendBooking(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, auth(),
            booked.userBookingId!!, 1f, 2, null, "paypal-nonce-test").execute()
        val details = details(booked.userBookingId!!)
        click(details, R.id.llPaymentInformation)
        val history = next(details, PaymentHistoryActivity::class.java)
        TestSupport.waitFor { true }
        // Rows appear in order: the original card payment first, then the extension.
        val (paid, extended) = rows(history, R.id.rvHistory)
        val shown = { row: View -> listOf(R.id.textPaymentType, R.id.textDurationLabel, R.id.textExtendedDuration, R.id.textTotalCost).map { text(row, it) } }
        assertEquals(listOf("Credit Card", "Duration", "2 Hours", "$5.50"), shown(paid))
        assertEquals(listOf("PayPal", "Extended Duration", "1 Hour", "$3.50"), shown(extended))
        // The card payment's reference begins "ch_" and the PayPal one "PAYPAL-", as asserted.
        assertTrue(text(paid, R.id.textPaymentInfo).startsWith("ch_") && text(extended, R.id.textPaymentInfo).startsWith("PAYPAL-"))
        assertEquals(View.VISIBLE, extended.findViewById<View>(R.id.textTitleExtendedInformation).visibility)
    }

    @Test
    fun savedCardsFromTheProfileSetTheDefaultAndDelete() {
        TestSupport.savedCard()
        // A second card is added, and the first saved card stays the default.
        addServerCard("tok_MasterCard_4444_10_2031")
        val home = homeDrawer(R.id.llProfile)
        click(home, R.id.btnPay)
        val list = next(home, CardListActivity::class.java)
        TestSupport.waitFor { list.items.size == 2 }
        var (visa, master) = rows(list, R.id.rvUserCard)
        assertEquals(listOf("**** **** **** 4242", "**** **** **** 4444"), listOf(text(visa, R.id.textCardEnding), text(master, R.id.textCardEnding)))
        // The default Visa shows the checked radio, and the second card shows the Mastercard brand
        // icon.
        assertEquals(listOf(R.drawable.radio_black_checked, R.drawable.ic_card_mastercard), listOf(icon(visa, R.id.imgSelected), icon(master, R.id.imgCardType)))

        master.performClick()
        // Tapping the non-default card asks whether to make it the default. Confirming updates the
        // server, so isDefault then reads 0 and 1 in list order.
        latestAlert().getButton(Dialog.BUTTON_POSITIVE).performClick()
        assertEquals("Default card updated", snackbar(list))
        // The row is fetched again after the change, and the Visa's radio now shows unchecked.
        visa = rows(list, R.id.rvUserCard)[0]
        assertEquals(R.drawable.radio_black_unchecked, icon(visa, R.id.imgSelected))
        assertEquals(listOf(0, 1), serverCards().map { it.isDefault })

        // Deleting the Visa, no longer the default, leaves only the 4444 card on the server.
        visa.findViewById<View>(R.id.imgDelete).performClick()
        latestAlert().getButton(Dialog.BUTTON_POSITIVE).performClick()
        TestSupport.waitFor { list.items.size == 1 }
        assertEquals("Card deleted successfully", snackbar(list))
        assertEquals(listOf("4444"), serverCards().map { it.cardNo })
    }

    @Test
    fun theDefaultCardAndTheLastCardStay() {
        TestSupport.savedCard()
        val list = open(CardListActivity::class.java, Intent(app, CardListActivity::class.java).putExtra("from_screen", "view_card"))
        TestSupport.waitFor { list.items.size == 1 }
        // With a single card, deletion is refused because a booking needs at least one card.
        rows(list, R.id.rvUserCard)[0].findViewById<View>(R.id.imgDelete).performClick()
        assertEquals("At least one card required to make booking", snackbar(list))

        addServerCard("tok_Visa_1881_01_2032")
        val again = open(CardListActivity::class.java, Intent(app, CardListActivity::class.java).putExtra("from_screen", "view_card"))
        TestSupport.waitFor { again.items.size == 2 }
        // The first row is the default card, and deleting it is refused as well. Both cards remain
        // on the server.
        rows(again, R.id.rvUserCard)[0].findViewById<View>(R.id.imgDelete).performClick()
        assertEquals("You can not delete primary card", snackbar(again))
        assertEquals(2, serverCards().size)
    }

    @Test
    fun aCardListOpenedWithoutExtrasShowsTheCards() {
        TestSupport.savedCard()
        // Opened with no from_screen extra, the list still loads the saved card.
        val list = open(CardListActivity::class.java)
        TestSupport.waitFor { list.items.size == 1 }
    }

    @Test
    fun addACardFromTheList() {
        val list = open(CardListActivity::class.java, Intent(app, CardListActivity::class.java).putExtra("from_screen", "view_card"))
        TestSupport.waitFor { visible(list, R.id.llNoCard) }
        click(list, R.id.fabAdd)
        val request = shadowOf(list).nextStartedActivityForResult
        assertEquals(4, request.requestCode)
        val form = open(AddCardActivity::class.java, request.intent)
        form.findViewById<EditText>(R.id.editCardNumber).setText("4242 4242 4242 4242")
        form.findViewById<EditText>(R.id.editExpiry).setText("12/30")
        form.findViewById<EditText>(R.id.editCvc).setText("123")
        click(form, R.id.btnSave)
        TestSupport.waitFor { form.isFinishing }
        // The card reaches the server before the list hears of it, because the form's result has
        // not been handed back yet.
        assertEquals("tok_Visa_4242_12_2030", serverCards().single().cardToken)

        shadowOf(list).receiveResult(request.intent, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        TestSupport.waitFor { !visible(list, R.id.llNoCard) }
        val row = rows(list, R.id.rvUserCard).single()
        assertEquals("**** **** **** 4242", text(row, R.id.textCardEnding))
        // The only card shows the Visa icon and the checked radio as the default.
        assertEquals(listOf(R.drawable.ic_card_visa, R.drawable.radio_black_checked), listOf(icon(row, R.id.imgCardType), icon(row, R.id.imgSelected)))
    }

    @Test
    fun aCardFormIsCheckedBeforeAnythingIsSent() {
        val form = open(AddCardActivity::class.java)
        fun save(number: String, expiry: String): String {
            form.findViewById<EditText>(R.id.editCardNumber).setText(number)
            form.findViewById<EditText>(R.id.editExpiry).setText(expiry)
            form.findViewById<EditText>(R.id.editCvc).setText("123")
            click(form, R.id.btnSave)
            return snackbar(form)
        }
        // Month 13 is rejected as a malformed expiry.
        assertEquals("Please enter expiry date as MM/YY", save("4242 4242 4242 4242", "13/30"))
        // This number is rejected as an invalid card number.
        assertEquals("Invalid card number", save("9111 1111 1111 1111", "12/30"))
        // Neither rejected attempt reached the server, which still holds no cards.
        assertEquals(emptyList<UserCardResponseData>(), serverCards())
    }
}
