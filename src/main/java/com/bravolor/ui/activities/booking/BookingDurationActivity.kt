/*
 * Runs the length-of-stay step of a parking booking. It reads the spot, booking and filter passed
 * in and shows rates, plus night-rate and closing-time notes. It lets the user pick hourly, daily
 * or monthly and a count, then hands a BookingRequestData to the next screen. A new booking
 * ("booking_add") starts with a spot-detail request, and each later radio change asks the server
 * again; a chosen type is committed, and parkingSpot and parkingLot replaced, only when the
 * response has at least one lot. An extension ("booking_extend") takes spot and lot from the
 * booking, fixes the type to the booking's unit and caps the count by what is already booked. The
 * night and closing windows are computed in updateDurationViews before the rate and closing checks
 * read them.
 */
package com.bravolor.ui.activities.booking

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.support.annotation.IdRes
import android.support.v4.content.ContextCompat
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.transition.TransitionManager
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup

import com.bravolor.util.ApiConfig
import com.bravolor.util.AppUtils
import com.bravolor.util.DateFormats
import com.bravolor.util.RelativeTimeFormatter
import com.bravolor.model.BookingRequestData
import com.bravolor.model.ParkingSpotFilter
import com.bravolor.ui.activities.vehicle.SelectVehicleActivity
import com.bravolor.ui.base.BaseActivity
import com.bravolor.user.R
import com.network.ApiClient
import com.network.api.ParkingSpotApi
import com.network.model.ParkingSpotDetailResponse
import com.network.model.ParkingLotAvailibilityResponseData
import com.network.model.ParkingLotResponseData
import com.network.model.ParkingSpotResponseData
import com.network.model.UserBookingResponseData

import kotlinx.android.synthetic.main.activity_booking_duration.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.util.Calendar
import java.util.Date

/**
 * Duration selection step for parking booking flow.
 *
 * Responsibilities:
 * - Collects duration type (hourly/daily/monthly), handles extension bookings, and validates closing/night windows.
 * - Communicates with backend for parking availability and forwards collected data to payment or vehicle selection steps.
 */
class BookingDurationActivity : BaseActivity(), View.OnClickListener {
    /**
     * Last committed duration type, 0 hourly, 1 daily, 2 monthly; applyDurationType sets it, and a
     * server response copies requestedDurationType into it only when lots come back.
     */
    private var durationType: Int = 0
    /**
     * Cap set by applyDurationType: 23 for hourly, 27 for daily, -1 for monthly; increaseDuration
     * compares booked units plus the count against it, so -1 blocks any increase.
     */
    private var maxDuration: Int = -1
    private var userLocation: Location? = null
    /**
     * Index into parkingSpot.parkingLotAvailibility used by clampToAvailability, where it is
     * unwrapped with !!.
     */
    private var position: Int? = null
    /**
     * Search filter restored in onCreate; its costType seeds the first request, and its vehicle,
     * price, type and status fields go out with every availability request.
     */
    lateinit var parkingSpotFilter: ParkingSpotFilter
    /**
     * Selects the flow in setupScreen: "booking_extend" or "booking_add"; any other value sets up
     * neither toolbar nor data and only wires the buttons.
     */
    private var fromScreen: String = ""
    private var vehicleTypeId: Int? = null
    private var parkingSpot: ParkingSpotResponseData? = null
    private var parkingLot: ParkingLotResponseData? = null
    /**
     * Booking being extended; when non-null, proceedToNextStep builds an extension request and
     * opens the payment screen.
     */
    private var userBooking: UserBookingResponseData? = null
    /**
     * Type sent as costType on the next request; error paths click the durationType button again,
     * which drops a rejected choice.
     */
    private var requestedDurationType: Int = 1
    /**
     * Units already booked on an extension, 0 for a new booking; they count against maxDuration in
     * increaseDuration.
     */
    private var maximumBookedDuration: Float = 0f
    /**
     * Number of units chosen, reset to durationStep by every applyDurationType; the shown cost is
     * baseRate times this.
     */
    private var durationMultiplier: Float = 1f
    /**
     * Price of one unit for the current type; hourly uses the night rate while the current time is
     * inside the night window.
     */
    private var baseRate: Float = -1f
    /**
     * 0.5 for hourly at spots with half-hour parking, 1 otherwise; the plus and minus buttons add
     * or remove it.
     */
    private var durationStep: Float = 0f
    /**
     * Set only by showNightCharges, so these may be read only when the lot's isNightRateDifferent
     * is 1.
     */
    private lateinit var nightStartDate: Date
    private lateinit var nightEndDate: Date

    /**
     * Set only by showClosingNotes; checkClosingAndProceed reads them only when hasCloseTime is 1,
     * the same condition under which they are computed.
     */
    private lateinit var closingStartDate: Date
    private lateinit var closingEndDate: Date

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialize fields and toolbar based on whether this is a new booking or an extension.
        setContentView(R.layout.activity_booking_duration)
        // Read from the launching intent: the spot, vehicle type, screen tag, booking being
        // extended, availability index and user location.
        intent.extras?.let {
            parkingSpot = it.getParcelable("data")
            // Bundle.getInt returns 0 when the key is absent, so vehicleTypeId and position are 0,
            // not null, whenever extras exist.
            vehicleTypeId = it.getInt("vehicle_data")
            fromScreen = it.getString("from_screen")
            userBooking = it.getParcelable("booking_data")
            position = it.getInt("position")
            userLocation = it.getParcelable("location")
        }

        // Without a saved filter an empty one is used, so every filter field sent to the server is
        // null.
        parkingSpotFilter = if (prefs.contains("parking_spot_filter"))
            (getObjectPref(
                "parking_spot_filter",
                ParkingSpotFilter::class.java
            ))
        else
            ParkingSpotFilter(false, null, null, null, null, null, null)

        setupScreen()
    }


    private fun setupScreen() {

        val isFromExtend = fromScreen == "booking_extend"
        if (isFromExtend) {
            setUpToolbar(getString(R.string.activity_lbl_extend_lenth_of_stay))
            // An extension makes no availability request, so spot and lot come from the booking
            // and the views are filled at once.
            parkingSpot = userBooking?.parkingSpotDetail
            parkingLot = userBooking?.parkingLotDetail
            updateDurationViews()
        } else if (fromScreen == "booking_add") {
            setUpToolbar(getString(R.string.activity_lbl_lenth_of_stay))
            // The filter's costType (0 when unset) is first moved to a type the selected lot
            // offers; the screen is filled only after the request below returns lots.
            requestedDurationType = clampToAvailability(parkingSpotFilter.costType ?: 0)
            requestApiParkingAvailability()
        }

        imgMinus.setOnClickListener(this)
        imgAdd.setOnClickListener(this)
        btnNext.setOnClickListener(this)
    }

    private fun updateDurationViews() {
        //init UI View
        textLotTitle.text = parkingSpot?.displayTitle
        textAddress.text = parkingSpot?.address
        textLotCode.text = parkingLot?.parkingLotTitle
        textVehicleType.text = parkingLot?.vehicleTypeName
        textParkingType.text = parkingLot?.parkingTypeName

        // The note card shows when a night rate or a closing time applies; each part computes its
        // window here, and updateBaseRate and checkClosingAndProceed later read those windows.
        if (parkingLot?.isNightRateDifferent == 1 || parkingSpot?.hasCloseTime == 1) {
            cvNote.visibility = View.VISIBLE

            if (parkingLot?.isNightRateDifferent == 1) {
                llNightCharges.visibility = View.VISIBLE
                showNightCharges()
            } else {
                llNightCharges.visibility = View.GONE
            }

            if (parkingSpot?.hasCloseTime == 1) {
                llClosingDuration.visibility = View.VISIBLE
                showClosingNotes()
            } else {
                llClosingDuration.visibility = View.GONE
            }
        } else {
            cvNote.visibility = View.GONE
        }

        if (userBooking != null && fromScreen == "booking_extend") {
            llMaximumBookedDuration.visibility = View.VISIBLE
            // The !! requires the booking to carry parkingForTime.
            maximumBookedDuration = userBooking?.parkingForTime!!

            //handle maximum booked duration
            cvDurationOfStay.visibility = View.GONE
            // parkingUnitType 1, 2 or 3 picks the hourly, daily or monthly setup, which also sets
            // maxDuration and resets the count to one step.
            applyDurationType(durationIdFromType(userBooking?.parkingUnitType))
            // A monthly booking extends by one month and has no cap (maxDuration is -1), so no
            // headroom is shown for it.
            if (maxDuration < 0) llMaximumBookedDuration.visibility = View.GONE

            val strDuration = getDurationText(userBooking?.parkingUnitType)
            // Headroom left under the cap; a daily booking of 20 days gives 27 - 20 = 7.
            val remainingDuration = (maxDuration - userBooking?.parkingForTime!!).toFloat()
            textMaximumDuration.text =
                "${DateFormats.decimalFormat.format(remainingDuration)} ${
                pluralize(remainingDuration, strDuration)}"
        } else {
            // set radio button value
            val radioButton =
                getDurationButton(durationType)
            // On the first pass the checked listener below is not attached yet, so this
            // programmatic click only checks the button and starts no request; applyDurationType
            // then sets rate, cap and labels.
            radioButton.performClick()
            applyDurationType(radioButton.id)
            rgDuration.setOnCheckedChangeListener(object :
                RadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                    // A user change is not applied here: it becomes the pending type, and the
                    // views change only if the server returns lots for it.
                    requestedDurationType = durationTypeFromId(checkedId)
                    requestApiParkingAvailability()
                }
            })
        }
    }

    @Suppress("DEPRECATION")
    private fun showNightCharges() {

        // The lot's night times are parsed as time-only strings with the timePattern formatter,
        // reformatted as local time and joined to today's date.
        val simpleDateFormat = RelativeTimeFormatter().createDateFormat(DateFormats.datePattern)
        val utcTimeFormat = RelativeTimeFormatter().createDateFormat(DateFormats.timePattern)

        val checkTimeFormat = DateFormats.localTimeFormat
        val systemDate = simpleDateFormat.format(Calendar.getInstance().time) + " "

        // derive night start and end times relative to current date and calculate difference accordingly
        val sdSystemDate = systemDate + checkTimeFormat.format(
            utcTimeFormat.parse(parkingLot?.tNightStartTime).time + DateFormats.localTimeFormat.timeZone.dstSavings
        )
        // The zone's DST savings amount (zero in zones without DST) is added before formatting,
        // and the joined string is read back as a full date-time on today's date.
        nightStartDate = DateFormats.dateTimeFormat.parse(sdSystemDate)

        val edSystemDate = (systemDate) + checkTimeFormat.format(
            utcTimeFormat.parse(parkingLot?.tNightEndTime).time + DateFormats.localTimeFormat.timeZone.dstSavings
        )
        val edParsed = DateFormats.dateTimeFormat.parse(edSystemDate)

        val calendar = Calendar.getInstance()
        calendar.time = edParsed
        // A window that crosses midnight has its start after its end on the same date, so the end
        // moves one day ahead; for 22:00 to 06:00 on day D the end becomes D+1 06:00.
        if (nightStartDate.after(edParsed))
            calendar.add(Calendar.DATE, 1)

        nightEndDate = calendar.time

        // When the end is more than 24 hours after now (cut to the minute), both ends move back a
        // day so the window holding now is used: at 03:00 on day D the end D+1 06:00 is 27 hours
        // away, giving D-1 22:00 to D 06:00, while at 23:00 it stays.
        val currentDate = RelativeTimeFormatter().truncateToMinute(Date())
        val nightCharges: String?
        if (nightEndDate.time - currentDate!!.time > 24 * 60 * 60 * 1000) {
            val calStart = Calendar.getInstance()
            calStart.time = nightStartDate
            calStart.add(Calendar.DATE, -1)
            nightStartDate = calStart.time

            val calEnd = Calendar.getInstance()
            calEnd.time = nightEndDate
            calEnd.add(Calendar.DATE, -1)
            nightEndDate = calEnd.time
        }

        textNightCharges.visibility = View.VISIBLE

        // The format is filled with the night hourly rate, then the start and end times in am/pm
        // form.
        nightCharges = String.format(
            getString(R.string.lbl_night_charges),
            parkingLot?.ratePerHourNight,
            DateFormats.amPmTimeFormat.format(nightStartDate),
            DateFormats.amPmTimeFormat.format(nightEndDate)
        )

        textNightCharges.text = nightCharges
    }

    private fun applyDurationType(@IdRes id: Int) {

        // On Lollipop and later the visibility and text changes below animate from the root view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val parent = llNumberView.rootView as ViewGroup
            TransitionManager.beginDelayedTransition(parent)
        }

        // Labels are rebuilt so their colors follow whichever button is checked now.
        setupDurationOptions()

        when (id) {
            R.id.rbHourly -> {
                // Hourly takes the night or day hourly rate; daily and monthly read their lot
                // rates with !!, so a lot must already be loaded.
                updateBaseRate()

                llNumberView.visibility = View.VISIBLE
                textCancelHelp.visibility = View.GONE
                textDurationType.text = getString(R.string.stay_hourly)
                tvDurationUnit.text = getString(R.string.duration_hour)
                maxDuration = 23
                durationType = 0
            }
            R.id.rbDaily -> {
                baseRate = parkingLot!!.ratePerDay!!

                llNumberView.visibility = View.VISIBLE
                textCancelHelp.visibility = View.GONE
                textDurationType.text = getString(R.string.stay_daily)
                tvDurationUnit.text = getString(R.string.duration_Day)
                maxDuration = 27
                durationType = 1
            }
            else -> {
                baseRate = parkingLot!!.ratePerMonth!!

                llNumberView.visibility = View.GONE
                textCancelHelp.visibility = View.VISIBLE
                textDurationType.text = getString(R.string.stay_monthly)
                durationType = 2
                maxDuration = -1
            }
        }
        // Half steps apply only to hourly at spots whose halfHourParkingAvailable is 1; the count
        // restarts at one step, so switching types drops the previous count.
        durationStep =
            if (parkingSpot?.halfHourParkingAvailable != 1 || durationType != 0) 1f else 0.5f
        durationMultiplier = durationStep
        updateDurationText()
    }

    /**
     * Maps a booking's parkingUnitType to a radio id: 2 is daily, 3 is monthly, anything else
     * including null is hourly.
     */
    private fun durationIdFromType(type: Int?): Int {
        var durationId = R.id.rbHourly
        when (type) {
            2 -> durationId = R.id.rbDaily
            3 -> durationId = R.id.rbMonthly
        }
        return durationId
    }

    /**
     * Reverse mapping to durationType; any id other than hourly or monthly yields daily (1).
     */
    private fun durationTypeFromId(id: Int?): Int {
        var type = 1
        when (id) {
            R.id.rbHourly -> type = 0
            R.id.rbMonthly -> type = 2
        }
        return type
    }

    /**
     * Null, or any value other than 1 or 2, gives the hourly button.
     */
    private fun getDurationButton(durationType: Int?): RadioButton {
        return when (durationType) {
            1 -> { // DAILY
                rbDaily
            }
            2 -> { // MONTHLY
                rbMonthly
            }
            else -> { //HOURLY
                rbHourly
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateDurationText() {

        // The unit label is pluralized by its last character: an "s" is added once the count
        // passes 1 and removed when it drops to 1 or below, so 1.5 shows "1.5" with the unit plus
        // "s"; both paths end by refreshing the cost.
        textDuration.text = DateFormats.decimalFormat.format(durationMultiplier)

        // Check if the current duration unit does not end with 's' and durationMultiplier is greater than 1
        if (durationMultiplier > 1 && tvDurationUnit.text[tvDurationUnit.text.lastIndex] != 's') {
            tvDurationUnit.text = tvDurationUnit.text.toString() + "s"
            updateCostText()
            return
        }

        // Check if the current duration unit ends with 's' and durationMultiplier is less than or equal to 1
        if (durationMultiplier <= 1 && tvDurationUnit.text[tvDurationUnit.text.lastIndex] == 's') {
            tvDurationUnit.text =
                tvDurationUnit.text.subSequence(0, tvDurationUnit.text.length - 1).toString()
        }

        updateCostText()
    }

    private fun updateBaseRate() {
        val lot = parkingLot!!
        // The && short-circuit means isNightTime, which reads nightStartDate and nightEndDate,
        // runs only for lots with a different night rate, the same condition under which
        // showNightCharges sets them.
        baseRate =
            if (lot.isNightRateDifferent == 1 && isNightTime()) lot.ratePerHourNight!! else lot.ratePerHour!!
    }

    private fun isNightTime(): Boolean {
        val currentTime = Calendar.getInstance().time
        return AppUtils.isWithinNightHours(currentTime, nightStartDate, nightEndDate)
    }

    @SuppressLint("SetTextI18n")
    private fun updateCostText() {
        // A rate of 2.5 and a count of 3 gives 7.5, shown through fixedDecimalFormat after a "$";
        // monthly adds " per Month".
        val cost = baseRate * durationMultiplier
        when (durationType) {
            0, 1 -> textCost.text = '$' + DateFormats.fixedDecimalFormat.format(cost)
            else -> textCost.text =
                '$' + DateFormats.fixedDecimalFormat.format(cost) + " per Month"
        }
    }

    private fun setupDurationOptions() {
        setRadioLabel(
            rbHourly, getString(R.string.stay_hourly),
            getString(R.string.stay_hourly_desc)
        )

        setRadioLabel(
            rbDaily, getString(R.string.stay_daily),
            getString(R.string.stay_daily_desc)
        )

        setRadioLabel(
            rbMonthly, getString(R.string.stay_monthly),
            getString(R.string.stay_monthly_desc)
        )
    }

    /**
     * The description is shrunk to 80% size; a checked button gets a darker title and the normal
     * color on the description, and an unchecked one gets the normal color throughout.
     */
    private fun setRadioLabel(radioButton: RadioButton, title: String, desc: String) {
        val text = SpannableString(title + " " + desc)
        text.setSpan(RelativeSizeSpan(0.8f), text.indexOf(desc), text.indexOf(desc) + desc.length, 0)

        if (radioButton.isChecked) {
            text.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(this, R.color.color_black_act)
                ), 0, title.length, 0
            ) // set color
            text.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        this,
                        R.color.color_black_normal
                    )
                ),
                title.length + 1, title.length + 1 + desc.length, 0
            ) // set color
        } else
            text.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        this,
                        R.color.color_black_normal
                    )
                ), 0, text.indexOf(desc) + desc.length, 0
            ) // set color

        radioButton.text = text
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imgAdd -> increaseDuration()
            R.id.imgMinus -> decreaseDuration()
            R.id.btnNext -> {
                // Only hourly stays are checked against the closing window; daily, monthly and
                // hourly at spots without a close time go straight on.
                if (durationType != 0) { // non-hourly
                    proceedToNextStep()
                    return
                }

                if (parkingSpot?.hasCloseTime == 1)
                    checkClosingAndProceed()
                else
                    proceedToNextStep()
            }
        }
    }

    private fun increaseDuration() {
        // The count grows while booked units plus the count stay under the cap: with 20 hours
        // booked it goes from 1 to 3 more (21 < 23, 22 < 23, then 23 is not below 23).
        if (maximumBookedDuration + durationMultiplier < maxDuration) {
            durationMultiplier += durationStep
            updateDurationText()
        }
    }

    private fun decreaseDuration() {
        // With half-hour parking (hourly step 0.5) the count stops at 0.5, without it at 1; when
        // halfHourParkingAvailable is neither 0 nor 1, for example null, the minus button does
        // nothing.
        if (parkingSpot?.halfHourParkingAvailable == 0 && durationMultiplier > 1 || parkingSpot?.halfHourParkingAvailable == 1 && durationMultiplier > 0.5) {
            durationMultiplier -= durationStep
            updateDurationText()
        }
    }

    /**
     * Keeps the requested type when the spot or its availability list is missing or the lot at
     * position offers it; otherwise it takes the first offered type. A request for monthly (2),
     * with no monthly or hourly lots but daily ones, returns 1.
     */
    private fun clampToAvailability(requestedType: Int): Int {
        return if (parkingSpot != null && parkingSpot!!.parkingLotAvailibility != null) {
            val availability = parkingSpot?.parkingLotAvailibility!![position!!]
            if (!hasAvailability(requestedType, availability)) {
                getFirstAvailableType(requestedType, availability)
            } else {
                requestedType
            }
        } else {
            requestedType
        }
    }

    // durationType 0/1/2 = hour/day/month, each offered while its count of free lots is 1 or more.
    private fun hasAvailability(requestedType: Int, availability: ParkingLotAvailibilityResponseData): Boolean =
        when (requestedType) {
            0 -> (availability.availableForHour ?: 0) >= 1
            1 -> (availability.availableForDay ?: 0) >= 1
            else -> (availability.availableForMonth ?: 0) >= 1
        }

    // The first offered type in hour, day, month order; the requested one when none is offered.
    private fun getFirstAvailableType(requestedType: Int, availability: ParkingLotAvailibilityResponseData): Int =
        (0..2).firstOrNull { hasAvailability(it, availability) } ?: requestedType

    // durationType 0/1/2 to parkingUnitType 1/2/3
    private fun toParkingUnitType(durationType: Int): Int = durationType + 1

    private fun proceedToNextStep() {
        // A disabled automatic time only triggers a warning toast; the step still continues.
        if (!AppUtils.isAutoTimeEnabled(contentResolver)) {
            showToast(getString(R.string.msg_total_cost_changes_if_device_date_changed))
        }

        // The branch depends on whether a booking was passed in, not on fromScreen; both need the
        // lot's vehicle type and ids and the spot id to be non-null.
        if (userBooking != null) {
            // An extension keeps the booking's vehicle and unit type and passes the booking along;
            // payment starts for a result under request code 6, which onActivityResult matches.
            val requestData =
                BookingRequestData(
                    parkingLot!!.vehicleTypeId!!,
                    parkingLot!!.vehicleTypeName!!,
                    userBooking?.vehicleId,
                    parkingSpot!!.parkingSpotId!!,
                    parkingLot!!.parkingLotId!!,
                    userBooking?.parkingUnitType!!,
                    durationMultiplier,
                    baseRate,
                    userBooking
                )

            // proceed to next step
            startActivityForResult(
                Intent(this, PaymentMethodActivity::class.java)
                    .putExtra("from_screen", "booking_extend")
                    .putExtra("booking_request_data", requestData), 6
            )
        } else {
            // A new booking has no vehicle yet, so the vehicle screen is started next without a
            // result; the unit type is durationType plus one.
            val requestData =
                BookingRequestData(
                    parkingLot!!.vehicleTypeId!!,
                    parkingLot!!.vehicleTypeName!!,
                    null,
                    parkingSpot!!.parkingSpotId!!,
                    parkingLot!!.parkingLotId!!,
                    toParkingUnitType(durationType),
                    durationMultiplier,
                    baseRate,
                    null
                )

            // proceed to next step
            startActivity(
                Intent(this, SelectVehicleActivity::class.java)
                    .putExtra("from_screen", "select_vehicle")
                    .putExtra("booking_request_data", requestData)
            )
        }
    }

    private fun checkClosingAndProceed() {
        // The stay ends now plus the count in hours; 1.5 hours adds 5,400,000 ms.
        val currentTime = Calendar.getInstance().time
        val endCalendar = Calendar.getInstance()
        endCalendar.timeInMillis += (durationMultiplier * 60 * 60 * 1000).toLong()
        val endTime = endCalendar.time

        // AppUtils.isWithinNightHours is given the closing window here; if the spot is closed now,
        // only an alert appears and the flow stops.
        if (AppUtils.isWithinNightHours(currentTime, closingStartDate, closingEndDate)) {
            AppUtils.showAlertDialog(this, message = getString(R.string.lbl_parking_spot_na))
        } else {
            // An end time inside the closing window asks the user to confirm, showing start, end
            // and closing start; Continue proceeds and Cancel only closes the dialog.
            if (AppUtils.isWithinNightHours(endTime, closingStartDate, closingEndDate)) {
                val message = String.format(
                    getString(R.string.lbl_parking_spot_closed_in_parking_duration),
                    DateFormats.amPmTimeFormat.format(currentTime),  // start time
                    DateFormats.amPmTimeFormat.format(endTime),  // end time
                    DateFormats.amPmTimeFormat.format(closingStartDate)
                )

                AppUtils.showTwoButtonDialog(this, message = message,
                    positiveAction = getString(R.string.dialog_lbl_continue),
                    negativeAction = getString(R.string.dialog_lbl_cancel),
                    positiveListener = DialogInterface.OnClickListener { dialog, which ->
                        proceedToNextStep()
                        dialog.dismiss()
                    },
                    negativeListener = DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                    })
            } else {
                // Neither now nor the end falls in the closing window, so the flow goes on with no
                // prompt.
                proceedToNextStep()
            }
        }
    }

    /**
     * Same steps as showNightCharges on the spot's close times: today's date plus the local close
     * time, the end moved a day ahead across midnight, and both ends moved back a day when the end
     * is over 24 hours away.
     */
    private fun showClosingNotes() {
        val simpleDateFormat = RelativeTimeFormatter().createDateFormat(DateFormats.datePattern)
        val utcTimeFormat =
            RelativeTimeFormatter().createDateFormat(DateFormats.timePattern)

        val systemDate = simpleDateFormat.format(Calendar.getInstance().time) + " "
        val csDate =
            systemDate + DateFormats.localTimeFormat.format(
                utcTimeFormat.parse(parkingSpot?.tCloseStartTime).time + DateFormats.localTimeFormat.timeZone.dstSavings
            )
        closingStartDate = DateFormats.dateTimeFormat.parse(csDate)

        val ceDate =
            systemDate + DateFormats.localTimeFormat.format(
                utcTimeFormat.parse(parkingSpot?.tCloseEndTime).time + DateFormats.localTimeFormat.timeZone.dstSavings
            )

        val ceParsed = DateFormats.dateTimeFormat.parse(ceDate)
        val cal = Calendar.getInstance()
        cal.time = ceParsed
        if (closingStartDate.after(ceParsed))
            cal.add(Calendar.DATE, 1)

        closingEndDate = cal.time
        val currentDate = RelativeTimeFormatter().truncateToMinute(Date())

        if (closingEndDate.time - currentDate!!.time > 24 * 60 * 60 * 1000) {
            val calStart = Calendar.getInstance()
            calStart.time = closingStartDate
            calStart.add(Calendar.DATE, -1)
            closingStartDate = calStart.time

            val calEnd = Calendar.getInstance()
            calEnd.time = closingEndDate
            calEnd.add(Calendar.DATE, -1)
            closingEndDate = calEnd.time
        }
        val closingNotes: String

        textNightCharges.visibility = View.VISIBLE

        closingNotes = String.format(
            getString(R.string.lbl_closing_time_notes),
            DateFormats.amPmTimeFormat.format(closingStartDate),
            DateFormats.amPmTimeFormat.format(closingEndDate)
        )

        // The note shows the closing start and end in am/pm form.
        textClosingDuration.text = closingNotes
    }

    /**
     * The payment result for request code 6 is passed with its extras to this activity's caller
     * and this step closes; other results leave it open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 6 && resultCode == Activity.RESULT_OK && data != null) {
            val resultIntent = Intent()
            resultIntent.putExtras(data.extras)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }

    private fun requestApiParkingAvailability() {
        // Without a connection nothing is requested and the screen keeps its current state.
        if (!AppUtils.isInternetConnected(this, true))
            return

        showProgress(this, "")
        val vehicleTypeIds = ArrayList<Int>()

        // At most one vehicle type is sent; each list is joined with commas or sent as null when
        // empty, so parking types [1, 3] become "1,3".
        vehicleTypeId?.let { vehicleTypeIds.add(it) }
        val strVehicle = if (vehicleTypeIds.size > 0) TextUtils.join(",", vehicleTypeIds) else null

        val parkingTypes: String?
        if (parkingSpotFilter.parkingType != null && parkingSpotFilter.parkingType!!.size > 0)
            parkingTypes =
                TextUtils.join(",", parkingSpotFilter.parkingType!!)
        else
            parkingTypes = null

        val bookStatus: String?
        if (parkingSpotFilter.bookStatus != null && parkingSpotFilter.bookStatus!!.size > 0)
            bookStatus =
                TextUtils.join(",", parkingSpotFilter.bookStatus)
        else
            bookStatus = null

        // The spot is fetched again with requestedDurationType as costType; the !! on the spot id
        // needs a spot from the extras or from an earlier response.
        ApiClient().createService(ParkingSpotApi::class.java)
            .getParkingSpotDetail(
                ApiConfig.nonce,
                ApiConfig.timestamp,
                ApiConfig.token,
                prefs.getString("auth_key", "") as String,
                parkingSpot!!.parkingSpotId!!,
                userLocation?.latitude,
                userLocation?.longitude,
                null,
                vehicleType = strVehicle,
                bookingStatus = bookStatus,
                parkingType = parkingTypes,
                minPrice = parkingSpotFilter.minPrice,
                maxPrice = parkingSpotFilter.maxPrice,
                costType = requestedDurationType
            )
            .enqueue(object :
                Callback<ParkingSpotDetailResponse> {
                override fun onResponse(
                    call: Call<ParkingSpotDetailResponse>?,
                    response: Response<ParkingSpotDetailResponse>?
                ) {
                    // A callback that arrives after the activity began finishing does nothing, not
                    // even dismissing the progress dialog.
                    if (isFinishing)
                        return
                    dismissProgressDialog()
                    // A non-2xx HTTP status hides the progress dialog and restores the last accepted type.
                    if (response!!.isSuccessful) {
                        val spotDetailResponse = response.body()
                        // Acceptance needs HTTP success, a body responseCode of 200 and at least
                        // one lot.
                        if (spotDetailResponse != null && spotDetailResponse.responseCode == 200) {
                            if (spotDetailResponse.responseData?.parkingLots != null && spotDetailResponse.responseData!!.parkingLots!!.size > 0) {
                                // Only here does the pending type become the committed one; the
                                // first lot in the response replaces parkingLot and the views are
                                // rebuilt for it.
                                durationType = requestedDurationType

                                // update current spot
                                parkingSpot = spotDetailResponse.responseData
                                parkingLot = spotDetailResponse.responseData!!.parkingLots!![0]

                                updateDurationViews()
                            } else
                                AppUtils.showConfirmDialog(this@BookingDurationActivity,
                                    message = "Parking Spot not Available",
                                    listener = object : DialogInterface.OnClickListener {
                                        override fun onClick(di: DialogInterface?, i: Int) {
                                            // With no lot yet, as on the first request of a new
                                            // booking, the screen closes; otherwise the pending
                                            // type is dropped and the last accepted button is
                                            // clicked again.
                                            if (parkingLot == null) {
                                                finish()
                                            } else {
                                                requestedDurationType = durationType
                                                // Clicking that button checks it; when the group was
                                                // on another type the checked listener fires and
                                                // asks the server about the restored type.
                                                getDurationButton(requestedDurationType).performClick()
                                            }
                                        }
                                    })
                        } else {
                            // A body with any other responseCode goes to handleError, then the
                            // radio group is set back to durationType.
                            handleError(spotDetailResponse?.responseCode, spotDetailResponse?.responseMessage)
                            getDurationButton(durationType).performClick()
                        }
                    } else {
                        getDurationButton(durationType).performClick()
                    }
                }

                // A network failure is logged; unless the activity is finishing, the dialog is
                // hidden, a snackbar shown and the last accepted type restored.
                override fun onFailure(call: Call<ParkingSpotDetailResponse>?, t: Throwable?) {
                    Log.e("Error", "onFailure" + t?.message)
                    if (isFinishing)
                        return
                    dismissProgressDialog()
                    showSnackbar("Something went wrong!!!")
                    getDurationButton(durationType).performClick()
                }
            })
    }
}
