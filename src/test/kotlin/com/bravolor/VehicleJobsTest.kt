/*
 * Robolectric tests of the vehicle screens, run against the in-process backend. Each test signs a
 * user in through TestSupport, may add vehicles straight through the API, opens real activities
 * and drives them with clicks. It then waits on the main looper for the backend's asynchronous
 * answers. Activities are built through open so closeScreens can destroy them after each test, and
 * next follows a screen by rebuilding the activity from the intent the previous one started. Tests
 * that install response hooks begin and end with freshBackend so later tests meet the normal
 * backend.
 */
package com.bravolor

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.bradazo.PhotoPickerFragment
import com.bravolor.TestSupport.answering
import com.bravolor.events.EventType
import com.bravolor.events.VehicleListEvent
import com.bravolor.ui.activities.GallerySlideShowActivity
import com.bravolor.ui.activities.HomeActivity
import com.bravolor.ui.activities.SplashActivity
import com.bravolor.ui.activities.auth.NumberVerificationActivity
import com.bravolor.ui.activities.vehicle.AddVehiclesActivity
import com.bravolor.ui.activities.vehicle.SelectVehicleActivity
import com.bravolor.ui.activities.vehicle.VehicleDetailsActivity
import com.bravolor.ui.fragments.MyVehicleFragment
import com.bravolor.user.R
import com.bravolor.util.ApiConfig
import com.bravolor.util.PrefsHelper
import com.network.ApiClient
import com.network.api.AuthApi
import com.network.api.UserApi
import com.network.api.VehicleApi
import com.network.model.VehicleResponseData
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.time.Duration

/** My vehicles, add and edit with photos, details, delete, and the first vehicle at sign-up. */
@RunWith(RobolectricTestRunner::class)
class VehicleJobsTest {
    /**
     * One image, uploaded by addByApi and returned by the gallery answer; the add test compares
     * the uploaded front photo byte for byte with it.
     */
    private val png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==", Base64.DEFAULT)
    /**
     * Every controller open built, in creation order, so closeScreens can tear them down newest
     * first.
     */
    private val started = ArrayList<ActivityController<*>>()

    // Screens left open would keep receiving the next test's EventBus events.
    @After
    fun closeScreens() = started.reversed().forEach { runCatching { it.pause().stop().destroy() } }

    /**
     * setup() takes the activity through create, start and resume until visible. The controller is
     * recorded before setup so it is closed even when a later step of the test fails.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).also { started.add(it) }.setup().get()

    /**
     * Advances the looper clock by 50 ms and runs the tasks due in that span; unlike
     * TestSupport.waitFor it gives the backend's threads no real time to answer.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    private fun key() = PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).getString("auth_key", "")!!

    /**
     * Adds a vehicle for the stored user with a fixed name, model and state. type defaults to 2,
     * which the list and details show as Medium.
     */
    private fun addByApi(plate: String, type: Int = 2) {
        val image = MultipartBody.Part.createFormData("vVehicleFrontImage", "car.png", RequestBody.create(MediaType.parse("image/png"), png))
        ApiClient().createService(VehicleApi::class.java).addVehicle(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token,
            key(), type, plate, "Golf", "VW", vStateName = "Alberta", iVehicleImage = image).execute()
    }

    /** Home, then the drawer's "My vehicles", once the list has loaded. */
    private fun myVehicles(): Pair<HomeActivity, MyVehicleFragment> {
        // The base URL must point at the current server before HomeActivity is built, because Home
        // sends requests while it starts.
        TestSupport.useBackend()
        val home = open(HomeActivity::class.java)
        // Home storing app_settings is the sign that its start-up answer arrived; only then is the
        // drawer item clicked.
        TestSupport.waitFor { home.prefs.contains("app_settings") }
        home.findViewById<View>(R.id.llVehicles).performClick()
        // The add button becoming visible is taken as the sign that the list has loaded.
        TestSupport.waitFor { fragment(home)?.view?.findViewById<View>(R.id.fabAdd)?.visibility == View.VISIBLE }
        return home to fragment(home)!!
    }

    /**
     * Null when no MyVehicleFragment is in the manager, for example before the drawer's
     * transaction has run.
     */
    private fun fragment(home: HomeActivity) = home.supportFragmentManager.fragments.filterIsInstance<MyVehicleFragment>().firstOrNull()

    private fun rows(fragment: MyVehicleFragment): List<View> {
        // Settles first so rows bound from a just-arrived answer exist. Only the RecyclerView's
        // attached children are returned, so rows scrolled out of view would be missing.
        settle()
        val list = fragment.view!!.findViewById<RecyclerView>(R.id.rvSelectVehicle)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Plates in row order; with signedInUser's AB123 first, vehicles appear in the order they were
     * added.
     */
    private fun plates(fragment: MyVehicleFragment) = rows(fragment).map { it.text(R.id.textCarNumber) }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Taps Edit or Delete in a row's options popup. */
    private fun popup(row: View, item: Int) {
        row.findViewById<View>(R.id.imgOptionMenu).performClick()
        // The options popup is the latest popup window the application shadow recorded, and the
        // item is looked up in its content view.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(item).performClick()
    }

    private fun confirm(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        // Runs the click's immediate work, such as starting the delete request or closing the
        // dialog, but does not wait for the backend's answer.
        settle()
    }

    private fun dialogMessage() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** The activity [from] started (for a result or not), built from its intent. */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        // Takes the next entry of the started-activity queue, so screens must be followed in the
        // order they were opened; a different class fails the assertion.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return open(cls, intent)
    }

    /** Waits for the dropdown data, then fills the form. */
    private fun fill(add: AddVehiclesActivity, name: String, plate: String, state: String, type: Int) {
        // The adapter holds more than its first entry only after the vehicle types have loaded.
        // type is a spinner position: position 3 is saved as Large in the add test.
        val spinner = add.findViewById<Spinner>(R.id.spinnerVehicleType)
        TestSupport.waitFor { spinner.adapter.count > 1 }
        add.findViewById<EditText>(R.id.editVehicleName).setText(name)
        add.findViewById<EditText>(R.id.editVehicleNumber).setText(plate)
        add.findViewById<EditText>(R.id.editState).setText(state)
        spinner.setSelection(type)
    }

    /** Photo slot → picker sheet → camera or gallery → the picker's answer. */
    private fun pickPhoto(add: AddVehiclesActivity, slot: Int, choice: Int, answer: Intent, shownIn: Int) {
        // The slot click shows the PhotoPickerFragment tagged SHOW. choice names camera or gallery
        // in its dialog.
        add.findViewById<View>(slot).performClick()
        settle()
        val sheet = add.supportFragmentManager.findFragmentByTag("SHOW") as PhotoPickerFragment
        sheet.dialog.findViewById<View>(choice).performClick()
        // The answer is delivered to the request the picker started for the chosen action. The
        // slot counts as filled once shownIn becomes visible.
        shadowOf(add).receiveResult(pickerRequest(add, if (choice == R.id.txtCamera) MediaStore.ACTION_IMAGE_CAPTURE else Intent.ACTION_GET_CONTENT),
            Activity.RESULT_OK, answer)
        TestSupport.waitFor { add.findViewById<View>(shownIn).visibility == View.VISIBLE }
    }

    /** The camera or gallery intent the image picker started (the queue also holds the screens opened before). */
    private fun pickerRequest(add: AddVehiclesActivity, action: String): Intent {
        var request: Intent? = null
        // Pops nextStartedActivityForResult until one has the wanted action or the queue is empty,
        // retrying until the picker has started its request. Requests popped on the way are
        // dropped from the queue.
        TestSupport.waitFor { generateSequence { shadowOf(add).nextStartedActivityForResult }.map { it.intent }.firstOrNull { it.action == action }?.also { request = it } != null }
        return request!!
    }

    /**
     * A temporary file holding png, passed back as a file Uri the way a gallery pick returns it.
     */
    private fun galleryAnswer() = Intent().setData(Uri.fromFile(File.createTempFile("car", ".png").apply { writeBytes(png) }))

    private fun save(add: AddVehiclesActivity): VehicleResponseData {
        add.findViewById<View>(R.id.btnSave).performClick()
        // A successful save finishes the screen with RESULT_OK and puts the saved vehicle, as the
        // backend returned it, in the vehicle_data extra.
        TestSupport.waitFor { add.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        return shadowOf(add).resultIntent.getParcelableExtra("vehicle_data")
    }

    @Test
    fun myVehiclesListsEachVehicleWithItsPhotoAndTheAddLimit() {
        TestSupport.signedInUser()
        addByApi("CD456")
        val (home, fragment) = myVehicles()
        assertEquals(listOf("AB123", "CD456"), plates(fragment))
        // Row 1 is CD456, whose type 2 shows as Medium.
        assertEquals("Medium", rows(fragment)[1].text(R.id.textVehicleType))
        // Each row loads its vehicle's photo from the backend (not the placeholder a failed load leaves).
        TestSupport.waitFor { rows(fragment).all { it.findViewById<View>(R.id.pbProgress).visibility == View.GONE } }
        for (image in rows(fragment).map { it.findViewById<ImageView>(R.id.imgVehicle) })
            assertNotEquals(R.drawable.ic_place_holder_vehicle, shadowOf(image.drawable).createdFromResId)
        // A third vehicle is added behind the list's back. Clicking the drawer item again replaces
        // the fragment, so the wait needs a new instance showing three rows.
        addByApi("EF789")
        home.findViewById<View>(R.id.llVehicles).performClick()
        TestSupport.waitFor { fragment(home) !== fragment && plates(fragment(home)!!).size == 3 }
        // At three vehicles the add button refuses: the toast names the limit 3.
        fragment(home)!!.view!!.findViewById<View>(R.id.fabAdd).performClick()
        assertEquals(home.getString(R.string.msg_add_vehicle_limit, 3), ShadowToast.getTextOfLatestToast())
        // Drains the whole started-activity queue, so no AddVehiclesActivity start made at any
        // point of the test may be present.
        assertTrue(generateSequence { shadowOf(home).nextStartedActivity }.none { it.component?.className == AddVehiclesActivity::class.java.name })
    }

    @Test
    fun myVehiclesWithNoneShowsAnEmptyListAndTheAddButton() {
        // Without the first vehicle the account has none, so the list starts empty.
        TestSupport.signedInUser(complete = false)
        val (home, fragment) = myVehicles()
        assertTrue(plates(fragment).isEmpty())
        fragment.view!!.findViewById<View>(R.id.fabAdd).performClick()
        assertEquals("my_vehicle", next(home, AddVehiclesActivity::class.java).intent.getStringExtra("from_screen"))
    }

    @Test
    fun addVehicleFromTheListWithFrontAndBackPhotos() {
        TestSupport.signedInUser()
        val (home, fragment) = myVehicles()
        fragment.view!!.findViewById<View>(R.id.fabAdd).performClick()
        val add = next(home, AddVehiclesActivity::class.java)
        assertEquals(add.getString(R.string.lbl_add_vehicles), add.text(R.id.textTitle))
        // Lower-case ontario is saved as Ontario, and spinner position 3 as Large, as checked
        // below.
        fill(add, "Model 3", "EV2024", "ontario", 3)
        pickPhoto(add, R.id.llFrontImageHolder, R.id.txtGallary, galleryAnswer(), R.id.imgVehicleFront)
        // The camera answer carries an 8 by 8 bitmap in the data extra instead of a Uri.
        pickPhoto(add, R.id.llBackImageHolder, R.id.txtCamera,
            Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)), R.id.imgVehicleBack)
        val saved = save(add)
        assertEquals("Vehicle added successfully", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("EV2024", "Large", "Ontario"), listOf(saved.plateNumber, saved.vehicleTypeName, saved.stateName))
        // Both photos are uploaded.
        assertArrayEquals(png, URL(saved.vehicleImageUrl + saved.vehicleFrontImage).readBytes())
        // The back photo came from a bitmap, so only its presence is checked, not its bytes.
        assertTrue(URL(saved.vehicleImageUrl + saved.vehicleBackImage!!).readBytes().isNotEmpty())
        // The list follows the ADD event.
        assertEquals(listOf("AB123", "EV2024"), plates(fragment))
    }

    @Test
    fun addVehicleChecksTheFormInOrderAndReportsABadPhoto() {
        TestSupport.signedInUser()
        TestSupport.useBackend()
        val add = open(AddVehiclesActivity::class.java, Intent().putExtra("from_screen", "my_vehicle"))
        // Waits for all four spinner entries before checking the form.
        TestSupport.waitFor { add.findViewById<Spinner>(R.id.spinnerVehicleType).adapter.count == 4 }
        val save = add.findViewById<View>(R.id.btnSave)
        // Each round clicks save while the paired field is still empty, expects its message, then
        // fills that field, so the pair order follows the order the form checks. Field 0 marks the
        // type spinner, which stays unselected, so the last round stops on the vehicle type.
        for ((field, message) in listOf(R.id.editVehicleName to R.string.msg_enter_vehicle_name,
                R.id.editVehicleNumber to R.string.msg_enter_vehicle_number,
                R.id.editState to R.string.msg_please_enter_state_or_province, 0 to R.string.msg_select_vehicle_type)) {
            save.performClick()
            assertEquals(add.getString(message), ShadowToast.getTextOfLatestToast())
            // Padded text is accepted as a value: the next save reports the following field, not
            // this one again.
            if (field != 0) add.findViewById<EditText>(field).setText("  x ")
        }
        assertTrue(!add.isFinishing)
        // A picture that cannot be read.
        add.findViewById<View>(R.id.llFrontImageHolder).performClick()
        settle()
        (add.supportFragmentManager.findFragmentByTag("SHOW") as PhotoPickerFragment).dialog.findViewById<View>(R.id.txtGallary).performClick()
        // A file Uri to a path that does not exist gives a picture that cannot be read.
        shadowOf(add).receiveResult(pickerRequest(add, Intent.ACTION_GET_CONTENT), Activity.RESULT_OK, Intent().setData(Uri.fromFile(File("/nonexistent/car.png"))))
        TestSupport.waitFor { add.findViewById<TextView?>(android.support.design.R.id.snackbar_text) != null }
        assertEquals("Please upload valid Image", add.text(android.support.design.R.id.snackbar_text))
        // The front slot's holder stays visible because no photo was taken.
        assertEquals(View.VISIBLE, add.findViewById<View>(R.id.llFrontImageHolder).visibility)
    }

    @Test
    fun editVehicleFromThePopupFillsTheFormAndUpdatesTheList() {
        TestSupport.signedInUser()
        addByApi("CD456", type = 2)
        val (home, fragment) = myVehicles()
        // Row 1 is CD456, because AB123 was added first at sign-up.
        popup(rows(fragment)[1], R.id.textEditVehicle)
        val edit = next(home, AddVehiclesActivity::class.java)
        assertEquals(edit.getString(R.string.lbl_edit_vehicles), edit.text(R.id.textTitle))
        val spinner = edit.findViewById<Spinner>(R.id.spinnerVehicleType)
        TestSupport.waitFor { spinner.adapter.count > 1 }
        // The form is filled from the row's vehicle: addByApi's Golf and VW show as name and
        // model, and type 2 selects Medium.
        assertEquals(listOf("Golf", "VW", "CD456", "Alberta", "Medium"), listOf(edit.text(R.id.editVehicleName),
            edit.text(R.id.editVehicleModel), edit.text(R.id.editVehicleNumber), edit.text(R.id.editState), spinner.selectedItem.toString()))
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.imgVehicleFront).visibility)
        // Only the plate changes; the list below picks up the update without being reopened.
        edit.findViewById<EditText>(R.id.editVehicleNumber).setText("CD999")
        val saved = save(edit)
        assertEquals("Vehicle updated successfully", ShadowToast.getTextOfLatestToast())
        assertEquals("CD999", saved.plateNumber)
        assertEquals(listOf("AB123", "CD999"), plates(fragment))
    }

    @Test
    fun vehicleDetailsShowTheDataAndPhotosAndRebindAfterAnEdit() {
        TestSupport.signedInUser()
        addByApi("CD456")
        val (home, fragment) = myVehicles()
        rows(fragment)[1].performClick()
        val details = next(home, VehicleDetailsActivity::class.java)
        // The same Golf, VW, Alberta and Medium values appear on the details screen as on the edit
        // form.
        assertEquals(listOf("Golf", "VW", "CD456", "Alberta", "Medium"), listOf(R.id.textVehicleName, R.id.textVehicleModel,
            R.id.textVehicleNumber, R.id.textStateName, R.id.textVehicleType).map { details.text(it) })
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.flVehicleImages).visibility)
        settle()
        // The first page of the image pager exists after settle. Its progress bar going away means
        // the photo load has finished.
        val page = details.findViewById<ViewPager>(R.id.vpParkingSpotImage).getChildAt(0)
        TestSupport.waitFor { page.findViewById<View>(R.id.pbProgress).visibility == View.GONE }
        assertNotEquals(R.drawable.ic_place_holder_vehicle, shadowOf(page.findViewById<ImageView>(R.id.imgVehicle).drawable).createdFromResId)
        page.performClick()
        val gallery = next(details, GallerySlideShowActivity::class.java)
        val vehicle = details.intent.getParcelableExtra<VehicleResponseData>("vehicle_data")
        // The gallery gets one URL, the image base URL joined with the front image name, since
        // addByApi uploads no back photo.
        assertEquals(listOf(vehicle.vehicleImageUrl + vehicle.vehicleFrontImage), gallery.intent.getSerializableExtra("vehicle_images"))
        assertEquals(1, gallery.findViewById<ViewPager>(R.id.viewpager).adapter!!.count)
        details.findViewById<View>(R.id.btnEditVehicle).performClick()
        // Editing from the details screen is started for a result, so the queue of results is read
        // instead of plain starts.
        val editRequest = shadowOf(details).nextStartedActivityForResult
        assertEquals(2, editRequest.requestCode)
        val edit = open(AddVehiclesActivity::class.java, editRequest.intent)
        TestSupport.waitFor { edit.text(R.id.editVehicleName) == "Golf" }
        edit.findViewById<EditText>(R.id.editVehicleModel).setText("")
        edit.findViewById<EditText>(R.id.editVehicleNumber).setText("CD777")
        save(edit)
        // The edit screen ran in its own controller, so its result intent is handed back to the
        // details screen by hand.
        shadowOf(details).receiveResult(editRequest.intent, Activity.RESULT_OK, shadowOf(edit).resultIntent)
        // The emptied model field makes details show the not_available text.
        assertEquals(listOf(details.getString(R.string.not_available), "CD777"), listOf(details.text(R.id.textVehicleModel), details.text(R.id.textVehicleNumber)))
        assertEquals(listOf("AB123", "CD777"), plates(fragment))
    }

    @Test
    fun deleteAsksFirstFromTheListOrTheDetailsAndKeepsTheLastVehicle() {
        TestSupport.signedInUser()
        addByApi("CD456")
        addByApi("EF789")
        val (home, fragment) = myVehicles()
        // Row 0 is AB123; Cancel keeps all three vehicles.
        popup(rows(fragment)[0], R.id.textDeleteVehicle)
        assertEquals(home.getString(R.string.msg_delete), dialogMessage())
        confirm(Dialog.BUTTON_NEGATIVE)
        assertEquals(listOf("AB123", "CD456", "EF789"), plates(fragment))
        popup(rows(fragment)[0], R.id.textDeleteVehicle)
        confirm(Dialog.BUTTON_POSITIVE)
        // The delete is answered on the backend's thread, so the wait repeats until the row has
        // gone.
        TestSupport.waitFor { plates(fragment) == listOf("CD456", "EF789") }
        assertEquals("Vehicle deleted successfully", ShadowToast.getTextOfLatestToast())
        // Row 1 is now EF789. Deleting it from the details screen finishes that screen, and the
        // list drops it as well.
        rows(fragment)[1].performClick()
        val details = next(home, VehicleDetailsActivity::class.java)
        details.findViewById<View>(R.id.btnDeleteVehicle).performClick()
        assertEquals(home.getString(R.string.msg_delete), dialogMessage())
        confirm(Dialog.BUTTON_POSITIVE)
        TestSupport.waitFor { details.isFinishing }
        assertEquals(listOf("CD456"), plates(fragment))
        // The backend keeps at least one vehicle: its message shows and the row stays.
        popup(rows(fragment)[0], R.id.textDeleteVehicle)
        confirm(Dialog.BUTTON_POSITIVE)
        // The backend's refusal comes back as an alert dialog instead of a toast.
        TestSupport.waitFor { dialogMessage() == "At least 1 vehicle is required" }
        assertEquals(listOf("CD456"), plates(fragment))
    }

    @Test
    fun deleteAnsweredWithAnEmptyBodyShowsAMessageAndStays() {
        TestSupport.signedInUser()
        val vehicle = ApiClient().createService(VehicleApi::class.java)
            .getVehicles(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, key(), null).execute().body()!!.responseData[0]
        // Opened straight with the vehicle parcel, without going through the list.
        val details = open(VehicleDetailsActivity::class.java, Intent().putExtra("vehicle_data", vehicle))
        // A 204 answer with an empty body gives the screen no vehicle data, and it shows
        // msg_server_issue. Afterwards answering swaps in a fresh backend.
        answering("vehicles/delete", 204, "") {
            details.findViewById<View>(R.id.btnDeleteVehicle).performClick()
            confirm(Dialog.BUTTON_POSITIVE)
            TestSupport.waitFor { dialogMessage() == details.getString(R.string.msg_server_issue) }
        }
        // The details screen stays open after the failed delete.
        assertTrue(!details.isFinishing)
    }

    /** Sign-up's vehicle screen without stored app settings still opens the add screen, and shows the list once it holds a vehicle. */
    @Test
    fun signUpVehicleScreenAddsWithoutStoredSettingsAndShowsAnAddedVehicle() {
        TestSupport.signedInUser()
        val vehicle = ApiClient().createService(VehicleApi::class.java)
            .getVehicles(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, key(), null).execute().body()!!.responseData[0]
        // Opened straight from an intent, so Home has not stored app_settings in this test.
        val select = open(SelectVehicleActivity::class.java, Intent().putExtra("from_screen", "signup"))
        select.findViewById<View>(R.id.fabAdd).performClick()
        assertEquals(AddVehiclesActivity::class.java.name, shadowOf(select).nextStartedActivity.component!!.className)
        // The ADD event goes straight onto EventBus. The select screen, still subscribed, swaps
        // its empty view for the list.
        EventBus.getDefault().post(VehicleListEvent(EventType.ADD, vehicle))
        settle()
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(R.id.llNoVehicle, R.id.rvSelectVehicle).map { select.findViewById<View>(it).visibility })
    }

    @Test
    fun signUpAsksForAFirstVehicleThenOpensHome() {
        // Signs up by hand instead of through signedInUser, so the account has a pending mobile
        // number and no vehicle.
        TestSupport.useBackend()
        val prefs = PrefsHelper.getPrefs(RuntimeEnvironment.getApplication())
        val auth = ApiClient().createService(AuthApi::class.java)
        val user = auth.signUp(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, "New Driver", TestSupport.newEmail(), "secret123", "1")
            .execute().body()!!.responseData!!
        PrefsHelper.putValue(prefs, "auth_key", user.authKey)
        PrefsHelper.putValue(prefs, "pref_fcm_token", "fcm-token-test")
        ApiClient().createService(UserApi::class.java).addMobileNumber(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token,
            user.authKey!!, "+1", "6045551234").execute()
        // The settings the login screen stores on every start.
        PrefsHelper.putValue(prefs, "app_settings", "{\"USER_MAX_VEHICLES\":3}")
        // The OTP screen gets the same number and country code sent to addMobileNumber, and the
        // code is the last one the backend logged.
        val verify = open(NumberVerificationActivity::class.java, Intent().putExtra("mobile_number", "6045551234").putExtra("country_code", "1"))
        verify.findViewById<EditText>(R.id.pinView).setText(TestSupport.fromLog("verification code is (\\d{4})"))
        verify.findViewById<View>(R.id.btnNext).performClick()
        TestSupport.waitFor { verify.isFinishing }
        val select = next(verify, SelectVehicleActivity::class.java)
        assertEquals(select.getString(R.string.lbl_add_vehicles), select.text(R.id.textTitle))
        assertEquals(View.VISIBLE, select.findViewById<View>(R.id.llNoVehicle).visibility)
        // Coming from sign-up, the select screen shows no Up arrow.
        assertEquals(0, select.supportActionBar!!.displayOptions and android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP)
        select.findViewById<View>(R.id.fabAdd).performClick()
        val add = next(select, AddVehiclesActivity::class.java)
        fill(add, "Civic", "FIRST1", "British Columbia", 1)
        add.findViewById<View>(R.id.btnSave).performClick()
        TestSupport.waitFor { add.isFinishing }
        // Saving the first vehicle at sign-up starts Home as a new task that clears the back
        // stack, instead of only returning a result.
        val home = shadowOf(add).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, home.flags)
        // The next start goes straight home.
        val splash = open(SplashActivity::class.java)
        // 1.5 s of looper time lets the splash screen's delayed start-up step run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    /** Leaves My vehicles for the profile page and lets the answers still on their way come. */
    private fun leaveBeforeTheAnswer(home: HomeActivity) {
        // Switching the drawer to the profile item replaces My vehicles.
        // executePendingTransactions applies the switch now, and 1.5 s of real time lets late
        // answers arrive.
        home.findViewById<View>(R.id.llProfile).performClick()
        home.supportFragmentManager.executePendingTransactions()
        TestSupport.runFor(1500)
    }

    @Test
    fun addOpensWhenTheAppSettingsNeverCame() {
        // A fresh backend before and after keeps the app-setting hook away from other tests.
        TestSupport.freshBackend()
        try {
            TestSupport.signedInUser()
            // Every app-setting request now fails with 500, so Home never stores app_settings.
            TestSupport.server.answerForTest("app-setting", 500, "{}")
            val home = open(HomeActivity::class.java)
            home.findViewById<View>(R.id.llVehicles).performClick()
            TestSupport.waitFor { fragment(home)?.view?.findViewById<View>(R.id.fabAdd)?.visibility == View.VISIBLE }
            assertTrue(!home.prefs.contains("app_settings"))
            fragment(home)!!.view!!.findViewById<View>(R.id.fabAdd).performClick()
            assertEquals("my_vehicle", next(home, AddVehiclesActivity::class.java).intent.getStringExtra("from_screen"))
        } finally {
            TestSupport.freshBackend()
        }
    }

    @Test
    fun answersAfterLeavingMyVehiclesAreDropped() {
        TestSupport.freshBackend()
        try {
            TestSupport.signedInUser()
            addByApi("CD456")
            val (home, fragment) = myVehicles()
            popup(rows(fragment)[1], R.id.textDeleteVehicle)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
            // Only the click runs (the delete request starts), not yet its answer.
            while (ShadowDialog.getLatestDialog() !is android.app.ProgressDialog) shadowOf(Looper.getMainLooper()).runOneTask()
            // The delete's answer arrives while the profile page is shown instead of the list.
            leaveBeforeTheAnswer(home)

            // The list's answer comes after the view is gone while the fragment stays attached.
            home.findViewById<View>(R.id.llVehicles).performClick()
            home.supportFragmentManager.executePendingTransactions()
            // Detaching removes the fragment's view but keeps the fragment in the manager, so the
            // list answer arrives with no view to fill.
            home.supportFragmentManager.beginTransaction().detach(fragment(home)!!).commitNow()
            leaveBeforeTheAnswer(home)

            // The last round answers the vehicle list with 200 and no body, again after the list
            // was left.
            TestSupport.server.answerForTest("vehicles", 200, null)
            home.findViewById<View>(R.id.llVehicles).performClick()
            leaveBeforeTheAnswer(home)
            // The activity still running after all three rounds shows that none of the late
            // answers closed it.
            assertTrue(!home.isFinishing)
        } finally {
            TestSupport.freshBackend()
        }
    }
}
