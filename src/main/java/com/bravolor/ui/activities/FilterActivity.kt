/*
 * Lets the user choose a parking price range, vehicle sizes, booking states, parking types and a
 * duration, and stores that choice as a ParkingSpotFilter preference. On creation it loads the
 * saved filter, then fills the controls from cached app settings, or fetches the settings first
 * when none are cached. onRestoreRequested copies the filter into the views, and onApplyClicked
 * copies the views back into the same object. Applying (when it counts as applied) and clearing
 * both save the filter under "parking_spot_filter" and finish with RESULT_OK. parkingSpotFilter is
 * always assigned before it is read, while appSettingsData may stay unset and every read of it is
 * guarded.
 */
package com.bravolor.ui.activities

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatCheckBox
import android.support.v7.widget.AppCompatRadioButton
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.TextView
import com.bravolor.model.ParkingSpotFilter
import com.bravolor.ui.base.BaseActivity
import com.bravolor.user.R
import com.bravolor.util.ApiConfig
import com.bravolor.util.AppUtils
import com.github.bradaza.rangeseekbar.SeekBarRangedView
import com.network.ApiClient
import com.network.api.AppSettingApi
import com.network.model.AppSettingResponse
import com.network.model.AppSettingResponseData
import kotlin.math.roundToInt
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FilterActivity : BaseActivity() {

    /**
     * Set only from the cached "app_settings" pref or a successful fetch, so it can stay
     * uninitialized; every read checks isInitialized first.
     */
    lateinit var appSettingsData: AppSettingResponseData
    /**
     * Assigned once in initViews and then changed in place by onApplyClicked and clearFilters, so
     * the saved preference is simply this object after those changes.
     */
    lateinit var parkingSpotFilter: ParkingSpotFilter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter)
        initViews()
    }

    /**
     * The order matters here: parkingSpotFilter is assigned before onRestoreRequested or
     * fetchAppSettings runs, because both of them read it.
     */
    fun initViews() {
        setUpToolbar(getString(R.string.activity_lbl_filter))

        val sbParkingCost = findViewById<SeekBarRangedView>(R.id.sbParkingCost)
        sbParkingCost.setOnSeekBarRangedChangeListener(object : SeekBarRangedView.OnSeekBarRangedChangeListener {
            // Both callbacks round the thumb positions the same way, so the labels match the
            // values that apply compares: 12.6 shows as "$13".
            override fun onChanged(view: SeekBarRangedView, minValue: Float, maxValue: Float) {
                val minInt = minValue.roundToInt()
                val maxInt = maxValue.roundToInt()
                updateLabels(minInt, maxInt)
            }

            override fun onChanging(view: SeekBarRangedView, minValue: Float, maxValue: Float) {
                val minInt = minValue.roundToInt()
                val maxInt = maxValue.roundToInt()
                updateLabels(minInt, maxInt)
            }

            private fun updateLabels(minValue: Int, maxValue: Int) {
                // Each label is looked up again on every call, and each shows a literal dollar
                // sign before the number.
                val maxValueLabel = findViewById<TextView>(R.id.textMaxValue)
                maxValueLabel.text = "$$maxValue"

                val minValueLabel = findViewById<TextView>(R.id.textMinValue)
                minValueLabel.text = "$$minValue"
            }
        })

        val btnApply = findViewById<AppCompatButton>(R.id.btnApply)
        btnApply.setOnClickListener {
            onApplyClicked()
        }

        // With no saved filter, a fresh filter is built from false and nulls, so every list and
        // price starts out null.
        parkingSpotFilter =
            if (prefs.contains("parking_spot_filter")) getObjectPref(
                "parking_spot_filter",
                ParkingSpotFilter::class.java
            )
            else ParkingSpotFilter(false, null, null, null, null, null, null)

        // Cached settings skip the network entirely. Without them, fetchAppSettings decides when
        // the views get restored.
        if (prefs.contains("app_settings")) {
            appSettingsData = getObjectPref(
                "app_settings",
                AppSettingResponseData::class.java
            )
            onRestoreRequested()
        } else {
            fetchAppSettings()
        }
    }

    /**
     * Rebuilds the filter from the current state of the views, then saves and closes only if the
     * result counts as applied.
     */
    private fun onApplyClicked() {
        if (::appSettingsData.isInitialized) {
            // A price bound is only kept when it differs from the server's default range
            parkingSpotFilter.maxPrice =
                if (appSettingsData.filterRangeMaxCost != findViewById<SeekBarRangedView>(R.id.sbParkingCost).selectedMaxValue.roundToInt()) {
                    findViewById<SeekBarRangedView>(R.id.sbParkingCost).selectedMaxValue.roundToInt()
                } else null

            // Example: with a server range of 0..50 and thumbs at 10 and 49.6, minPrice becomes 10
            // and maxPrice becomes null, because 49.6 rounds to the default 50.
            parkingSpotFilter.minPrice =
                if (appSettingsData.filterRangeMinCost != findViewById<SeekBarRangedView>(R.id.sbParkingCost).selectedMinValue.roundToInt()) {
                    findViewById<SeekBarRangedView>(R.id.sbParkingCost).selectedMinValue.roundToInt()
                } else null
        }

        // The list is cleared, not replaced, so the checkboxes fully overwrite any earlier
        // selection. Sizes are stored as the codes 1, 2 and 3.
        if (parkingSpotFilter.vehicleTypeIds == null) {
            parkingSpotFilter.vehicleTypeIds = ArrayList()
        } else {
            parkingSpotFilter.vehicleTypeIds!!.clear()
        }

        if (findViewById<AppCompatCheckBox>(R.id.cbSmallMediumSized).isChecked) {
            parkingSpotFilter.vehicleTypeIds!!.add(1)
        }

        if (findViewById<AppCompatCheckBox>(R.id.cbMediumSized).isChecked) {
            parkingSpotFilter.vehicleTypeIds!!.add(2)
        }

        if (findViewById<AppCompatCheckBox>(R.id.cbLargeSized).isChecked) {
            parkingSpotFilter.vehicleTypeIds!!.add(3)
        }

        // Booking state codes are 0 for vacant and 1 for soon to be vacant. Unchecking both leaves
        // an empty list, not null.
        if (parkingSpotFilter.bookStatus == null) {
            parkingSpotFilter.bookStatus = ArrayList()
        } else {
            parkingSpotFilter.bookStatus!!.clear()
        }

        if (findViewById<AppCompatCheckBox>(R.id.cbVacant).isChecked) {
            parkingSpotFilter.bookStatus!!.add(0)
        }

        if (findViewById<AppCompatCheckBox>(R.id.cbSoonToBeVacant).isChecked) {
            parkingSpotFilter.bookStatus!!.add(1)
        }

        // Parking type codes 1, 2 and 3 mirror the order that onRestoreRequested reads them back
        // in.
        if (parkingSpotFilter.parkingType == null) {
            parkingSpotFilter.parkingType = ArrayList()
        } else {
            parkingSpotFilter.parkingType!!.clear()
        }

        if (findViewById<AppCompatCheckBox>(R.id.cbParked).isChecked) {
            parkingSpotFilter.parkingType!!.add(1)
        }

        if (findViewById<AppCompatCheckBox>(R.id.cbGated).isChecked) {
            parkingSpotFilter.parkingType!!.add(2)
        }

        if (findViewById<AppCompatCheckBox>(R.id.cbOutdoor).isChecked) {
            parkingSpotFilter.parkingType!!.add(3)
        }

        // If no radio button is checked, the id matches no branch, so costType keeps whatever
        // value it already had.
        when(findViewById<RadioGroup>(R.id.rgDuration).checkedRadioButtonId){
            R.id.rbHourly -> parkingSpotFilter.costType = 0
            R.id.rbDaily -> parkingSpotFilter.costType = 1
            R.id.rbMonthly -> parkingSpotFilter.costType = 2
        }

        // Without settings, null bounds are passed to matches. isApplied is the opposite of what
        // matches returns.
        parkingSpotFilter.isApplied = if (::appSettingsData.isInitialized) !parkingSpotFilter.matches(
            appSettingsData.filterRangeMinCost,
            appSettingsData.filterRangeMaxCost
        ) else !parkingSpotFilter.matches(null, null)

        // If nothing counts as applied, the filter is not saved and the screen stays open. The
        // in-memory object still keeps the edits made above.
        if (parkingSpotFilter.isApplied) {
            savePref("parking_spot_filter", parkingSpotFilter)
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            showSnackbar(getString(R.string.lbl_select_atleast_one_filter))
        }
    }

    /**
     * Called once the settings source is settled: from the cache, after a fetch, offline, or after
     * a failure. The range bounds are set before the selected thumbs.
     */
    private fun onRestoreRequested() {
        if (::appSettingsData.isInitialized) {
            findViewById<SeekBarRangedView>(R.id.sbParkingCost).maxValue =
                appSettingsData.filterRangeMaxCost!!.toFloat()
            findViewById<SeekBarRangedView>(R.id.sbParkingCost).minValue =
                appSettingsData.filterRangeMinCost!!.toFloat()
        }

        // A saved price wins over the server default. With neither available, that thumb is left
        // where it is.
        if (parkingSpotFilter.minPrice != null) {
            findViewById<SeekBarRangedView>(R.id.sbParkingCost).selectedMinValue =
                parkingSpotFilter.minPrice!!.toFloat()
        } else if (::appSettingsData.isInitialized) {
            findViewById<SeekBarRangedView>(R.id.sbParkingCost).selectedMinValue =
                appSettingsData.filterRangeMinCost!!.toFloat()
        }

        if (parkingSpotFilter.maxPrice != null) {
            findViewById<SeekBarRangedView>(R.id.sbParkingCost).selectedMaxValue =
                parkingSpotFilter.maxPrice!!.toFloat()
        } else if (::appSettingsData.isInitialized) {
            findViewById<SeekBarRangedView>(R.id.sbParkingCost).selectedMaxValue =
                appSettingsData.filterRangeMaxCost!!.toFloat()
        }

        // A null list unchecks every box in its group. A non-null list checks exactly the boxes
        // whose codes it contains.
        if (parkingSpotFilter.vehicleTypeIds != null) {
            setCheckBoxChecked(
                findViewById<AppCompatCheckBox>(R.id.cbSmallMediumSized),
                parkingSpotFilter.vehicleTypeIds!!.contains(1)
            )
            setCheckBoxChecked(
                findViewById<AppCompatCheckBox>(R.id.cbMediumSized),
                parkingSpotFilter.vehicleTypeIds!!.contains(2)
            )
            setCheckBoxChecked(
                findViewById<AppCompatCheckBox>(R.id.cbLargeSized),
                parkingSpotFilter.vehicleTypeIds!!.contains(3)
            )
        } else {
            setCheckBoxesChecked(
                listOf(
                    findViewById(R.id.cbMediumSized),
                    findViewById(R.id.cbLargeSized)
                    ,
                    findViewById(R.id.cbSmallMediumSized)
                ), false
            )
        }

        if (parkingSpotFilter.bookStatus != null) {
            setCheckBoxChecked(
                findViewById<AppCompatCheckBox>(R.id.cbVacant),
                parkingSpotFilter.bookStatus!!.contains(0)
            )
            setCheckBoxChecked(
                findViewById<AppCompatCheckBox>(R.id.cbSoonToBeVacant),
                parkingSpotFilter.bookStatus!!.contains(1)
            )
        } else {
            setCheckBoxesChecked(
                listOf(
                    findViewById(R.id.cbVacant),
                    findViewById(R.id.cbSoonToBeVacant)
                ), false
            )
        }

        if (parkingSpotFilter.parkingType != null) {
            setCheckBoxChecked(
                findViewById<AppCompatCheckBox>(R.id.cbParked),
                parkingSpotFilter.parkingType!!.contains(1)
            )
            setCheckBoxChecked(
                findViewById<AppCompatCheckBox>(R.id.cbGated),
                parkingSpotFilter.parkingType!!.contains(2)
            )
            setCheckBoxChecked(
                findViewById<AppCompatCheckBox>(R.id.cbOutdoor),
                parkingSpotFilter.parkingType!!.contains(3)
            )
        } else {
            setCheckBoxesChecked(
                listOf(
                    findViewById(R.id.cbParked),
                    findViewById(R.id.cbGated),
                    findViewById(R.id.cbOutdoor)
                ), false
            )
        }

        // A null costType clears all three radio buttons. A value outside 0 to 2 leaves them as
        // they are.
        if (parkingSpotFilter.costType != null) {
            when (parkingSpotFilter.costType) {
                0 -> findViewById<AppCompatRadioButton>(R.id.rbHourly).isChecked = true
                1 -> findViewById<AppCompatRadioButton>(R.id.rbDaily).isChecked = true
                2 -> findViewById<AppCompatRadioButton>(R.id.rbMonthly).isChecked = true
            }
        } else {
            findViewById<AppCompatRadioButton>(R.id.rbHourly).isChecked = false
            findViewById<AppCompatRadioButton>(R.id.rbDaily).isChecked = false
            findViewById<AppCompatRadioButton>(R.id.rbMonthly).isChecked = false
        }
    }

    /**
     * Sets every box in the list to the same state. The list order does not matter.
     */
    private fun setCheckBoxesChecked(cbFilterItems: List<CheckBox>, isChecked: Boolean) {
        for (cbFilterItem in cbFilterItems) {
            cbFilterItem.isChecked = isChecked
        }
    }

    fun setCheckBoxChecked(cbFilterItem: CheckBox, isChecked: Boolean) {
        cbFilterItem.isChecked = isChecked
    }

    /**
     * The inflated menu supplies action_clear, which onOptionsItemSelected routes to clearFilters.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_filter, menu)
        return true
    }

    /**
     * Works without loaded settings too: reset does not read them, so an empty one stands in.
     * The reset filter is saved and returned as RESULT_OK like an applied one.
     */
    private fun clearFilters() {
        parkingSpotFilter.reset(if (::appSettingsData.isInitialized) appSettingsData else AppSettingResponseData())
        savePref("parking_spot_filter", parkingSpotFilter)
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * The clear action still falls through to super, and super's result is returned for every
     * item.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.action_clear -> clearFilters()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Every outcome calls onRestoreRequested, except two: the activity is finishing, or a 200
     * response carries null data.
     */
    private fun fetchAppSettings() {
        // Offline, this returns before any request, after the saved filter is restored.
        if (!AppUtils.isInternetConnected(this, true)) {
            onRestoreRequested()
            return
        }
        showProgress(this)
        val api = ApiClient()
            .createService(AppSettingApi::class.java)
        // The request carries the ApiConfig values and the stored auth_key preference.
        val call =
            api.getAppSettings(
                ApiConfig.nonce,
                ApiConfig.timestamp,
                ApiConfig.token,
                prefs.getString("auth_key", "") as String
            )
        // The callbacks can arrive after the user has left the screen, so each one stops early
        // when isFinishing to avoid touching the views.
        call.enqueue(object : Callback<AppSettingResponse> {
            // On a network failure the views are still restored, using the saved filter and
            // without server bounds.
            override fun onFailure(call: Call<AppSettingResponse>?, t: Throwable?) {
                if (isFinishing) {
                    return
                }
                dismissProgressDialog()
                onRestoreRequested()
                Log.e("Error", "onFailure" + t?.message)
            }

            override fun onResponse(call: Call<AppSettingResponse>?, response: Response<AppSettingResponse>?) {
                if (isFinishing) {
                    return
                }
                dismissProgressDialog()
                if (response!!.isSuccessful) {
                    val mBean = response.body()
                    // Success needs both an HTTP success and status 200 in the body. A 200 with
                    // null responseData only dismisses the progress dialog.
                    // Errors still restore the saved filter.
                    if (mBean != null && mBean.responseCode == 200) {
                        if (mBean.responseData != null) {
                            // Caching the settings lets the next opening of this screen skip the
                            // request.
                            appSettingsData = mBean.responseData
                            savePref("app_settings", mBean.responseData)
                            onRestoreRequested()
                        }
                    } else {
                        handleError(mBean?.responseCode, mBean?.responseMessage)
                        onRestoreRequested()
                    }
                } else {
                    // A non-success HTTP status reaches handleError without a code or message.
                    handleError(null, null)
                    onRestoreRequested()
                }
            }
        })
    }

}
