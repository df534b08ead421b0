/*
 * Lets the user create a new vehicle or edit an existing one, with an optional front and back
 * photo, and sends it to the server as a multipart request. onCreate reads the launching extras,
 * builds the views with a placeholder vehicle type, then fetches the vehicle types; the form is
 * filled from the vehicle being edited only after that fetch succeeds, so the spinner can be
 * matched against the loaded types. Tapping an image area records which side was chosen in
 * imageSide before the picker opens, and the picked file is kept in frontImageFile or
 * backImageFile until save. Saving validates the form, then calls updateVehicle when vehicleData
 * is present and addVehicle otherwise.
 */
package com.bravolor.ui.activities.vehicle

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter

import com.bravolor.events.VehicleListEvent
import com.bravolor.events.EventType
import com.bravolor.user.R
import com.bravolor.util.AppUtils
import com.bravolor.util.ApiConfig
import com.bravolor.ui.activities.HomeActivity
import com.bravolor.ui.base.BaseActivity
import com.b.a.a.a.d
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.network.ApiClient
import com.network.api.VehicleApi
import com.network.model.UserMasterResponseData
import com.network.model.VehicleResponseData
import com.network.model.VehicleTypeResponseData
import com.network.model.VehicleResponse
import com.network.model.VehicleDropdownDataResponse
import com.bradazo.PhotoPickerDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlinx.android.synthetic.main.activity_add_vehicles.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddVehiclesActivity : BaseActivity(), View.OnClickListener {
    /**
     * Non-null only when the launching intent carried "vehicle_data"; its presence switches the
     * title, pre-fills the form and makes Save call updateVehicle instead of addVehicle.
     */
    private var vehicleData: VehicleResponseData? = null
    /**
     * Index 0 always holds the "Vehicle Type" placeholder added in setupVehicleTypeSpinner, and
     * fetched types are appended after it, so real types start at position 1.
     */
    lateinit var listVehicleType: ArrayList<VehicleTypeResponseData>
    lateinit var adapterVehicleType: ArrayAdapter<VehicleTypeResponseData>
    private var imagePicker: PhotoPickerDialog? = null
    private var imageCropOptions: d? = null
    /**
     * Set only when the user picks a new photo; an image already shown from the server URL leaves
     * this null, so no front part is uploaded unless a photo is picked again.
     */
    private var frontImageFile: File? = null
    private var backImageFile: File? = null
    /**
     * Decides what happens after a successful add: "signup", "my_vehicle" and "select_vehicle"
     * each lead to a different exit path in addVehicle.
     */
    private var fromScreen = ""
    /**
     * Written by onClick just before the picker opens and read by showPickedImage when the result
     * arrives; "front" selects the front slot and any other value falls through to the back slot.
     */
    private var imageSide: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_vehicles)
        // Both extras are optional; with no extras the screen stays in add mode with an empty
        // fromScreen.
        intent.extras?.let { bundle ->
            fromScreen = bundle.getString("from_screen", "")
            vehicleData = bundle.getParcelable<VehicleResponseData>("vehicle_data")
        }
        // setupViews must run before fetchVehicleTypes because the fetch callback appends to
        // listVehicleType and notifies adapterVehicleType, which are lateinit and created in
        // setupVehicleTypeSpinner.
        setupViews()
        fetchVehicleTypes()
    }

    private fun setupViews() {
        setUpToolbar(getString(R.string.lbl_add_vehicles))
        // The toolbar is first given the add title, and this replaces the title text with the edit
        // label when a vehicle was passed in.
        vehicleData?.let { textTitle.text = getString(R.string.lbl_edit_vehicles) }
        imagePicker = PhotoPickerDialog.Builder(this).setCancelable(false).build()
        imageCropOptions = d()
        imageCropOptions?.let {
            it.a(ContextCompat.getColor(this, R.color.colorPrimary))
            it.b(ContextCompat.getColor(this, R.color.colorPrimaryDark))
            it.c(ContextCompat.getColor(this, R.color.colorPrimaryDark))
            it.a(1f, 1f)
        }

        setupVehicleTypeSpinner()
        btnSave.setOnClickListener(this)
        llBackImageHolder.setOnClickListener(this)
        llFrontImageHolder.setOnClickListener(this)
        imgVehicleFront.setOnClickListener(this)
        imgVehicleBack.setOnClickListener(this)
    }


    /**
     * Copies the edited vehicle into the form, skipping empty values so the hints stay visible;
     * does nothing in add mode.
     */
    private fun populateFields() {
        vehicleData?.let {
            if (!TextUtils.isEmpty(it.vehicleName)) editVehicleName.setText(it.vehicleName)
            if (!TextUtils.isEmpty(it.vehicleModelName)) editVehicleModel.setText(it.vehicleModelName)
            if (!TextUtils.isEmpty(it.plateNumber)) editVehicleNumber.setText(it.plateNumber)
            if (!TextUtils.isEmpty(it.stateName)) editState.setText(it.stateName)
            // Runs only after the type list is loaded, so indexOfFirst searches the fetched types.
            // For example, with types [placeholder, id 4, id 7] and vehicleTypeId 7, selectedIndex
            // is 2.
            if (it.vehicleTypeId != null) {
                // Falls back to the placeholder entry when the vehicle's type is not in the list
                val selectedIndex = listVehicleType.indexOfFirst { type -> type.iVehicleTypeId == it.vehicleTypeId }
                spinnerVehicleType.setSelection(if (selectedIndex == -1) 0 else selectedIndex)
            }
            if (!TextUtils.isEmpty(it.vehicleImageUrl)) {
                // Image URLs are built by appending the stored file name to the vehicleImageUrl
                // base, so each side is shown only when both the base and its own file name are
                // non-empty.
                if (!TextUtils.isEmpty(vehicleData?.vehicleBackImage)) {
                    llBackImageHolder.visibility = View.GONE
                    imgVehicleBack.visibility = View.VISIBLE
                    Glide.with(this).load(it.vehicleImageUrl + it.vehicleBackImage)
                            .into(imgVehicleBack)
                }
                if (!TextUtils.isEmpty(vehicleData?.vehicleFrontImage)) {
                    llFrontImageHolder.visibility = View.GONE
                    imgVehicleFront.visibility = View.VISIBLE
                    // The progress bar tracks only the front image; the back image is loaded
                    // without a listener.
                    pbProgress.visibility = View.VISIBLE
                    Glide.with(this).load(it.vehicleImageUrl + it.vehicleFrontImage)
                            .listener(object : RequestListener<Drawable> {
                                override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                                    pbProgress.visibility = View.GONE
                                    // Returning false lets Glide go on to put the drawable into
                                    // the target itself.
                                    return false
                                }

                                // On a failed load the front image view is hidden again and the
                                // tap-to-add holder is restored, so the user can still pick a new
                                // front photo.
                                override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                                    pbProgress.visibility = View.GONE
                                    imgVehicleFront.visibility = View.GONE
                                    llFrontImageHolder.visibility = View.VISIBLE
                                    return false
                                }
                            })
                            .into(imgVehicleFront)
                }
            }
        }
    }

    private fun setupVehicleTypeSpinner() {
        listVehicleType = ArrayList()
        // Placeholder entry shown before a type is chosen
        val vehicleTypeData = VehicleTypeResponseData()
        vehicleTypeData.vehicleTypeName = "Vehicle Type"
        listVehicleType.add(vehicleTypeData)
        adapterVehicleType = ArrayAdapter(this, R.layout.item_spinner_dropdown, R.id.tv_item, listVehicleType)
        adapterVehicleType.setDropDownViewResource(R.layout.item_spinner)
        spinnerVehicleType.adapter = adapterVehicleType
    }

    /**
     * Returns an empty string when the form is valid, or the message of the first failing check in
     * the order name, plate number, state, vehicle type. The model field is not checked, and a
     * value made only of spaces counts as empty.
     */
    private fun validateInput(): String {
        val vehicleName = editVehicleName.text.toString()
        return when {
            TextUtils.isEmpty(vehicleName.trim()) -> getString(R.string.msg_enter_vehicle_name)
            TextUtils.isEmpty(editVehicleNumber.text.toString().trim()) -> getString(R.string.msg_enter_vehicle_number)
            TextUtils.isEmpty(editState.text.toString().trim()) -> getString(R.string.msg_please_enter_state_or_province)
            // Position 0 is the placeholder, so this also rejects a save made before any types
            // have loaded.
            spinnerVehicleType.selectedItemPosition == 0 -> getString(R.string.msg_select_vehicle_type)
            else -> ""
        }
    }

    override fun onClick(v: View?) {
        // A null view would throw here.
        when (v!!.id) {
            R.id.btnSave -> {
                AppUtils.hideKeyboard(this)
                val message = validateInput()
                if (message.isEmpty()) {
                    vehicleData?.let {
                        // updateVehicle returns Unit, which is non-null, so the elvis branch runs
                        // addVehicle only when vehicleData is null.
                        updateVehicle()
                    } ?: addVehicle()
                } else {
                    showToast(message)
                }
            }
            // The placeholder holder and the image view both open the picker, so a side can be
            // re-picked after a photo is already shown.
            R.id.llBackImageHolder, R.id.imgVehicleBack -> {
                imageSide = "back"
                showImageSourceDialog()
            }
            R.id.llFrontImageHolder, R.id.imgVehicleFront -> {
                imageSide = "front"
                showImageSourceDialog()
            }
        }
    }

    private fun showImageSourceDialog() {
        // imagePicker is built in setupViews, which runs in onCreate before any click can arrive.
        imagePicker!!.show(supportFragmentManager, object : PhotoPickerDialog.PickerActionListener {
            override fun onCamera() {
                pickImage(true)
            }

            override fun onGallery() {
                pickImage(false)
            }

            // Remove is left as a no-op, so a picked file stays in place until another photo
            // replaces it.
            override fun onRemove() {}
        })
    }

    fun pickImage(fromCamera: Boolean) {
        // The same crop options built in setupViews are applied to every pick, whether it comes
        // from the camera or the gallery.
        val imageRequest = com.b.a.a.a_2.a(this).a(imageCropOptions)
        (if (fromCamera) imageRequest.d() else imageRequest.c())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<com.b.a.a.a.f<AddVehiclesActivity, com.b.a.a.a.b>> { response ->
                    if (response.c() == Activity.RESULT_OK) response.a().showPickedImage(response.b())
                }, Consumer<Throwable> { throwable ->
                    (throwable as java.lang.Throwable?)?.printStackTrace()
                    // Any error from the pick chain is printed and reported with the same
                    // snackbar; imageSide and the stored files are left unchanged.
                    showSnackbar("Please upload valid Image")
                })
    }

    /**
     * Stores the picked file for upload by buildImagePart and previews it in the slot named by
     * imageSide.
     */
    private fun showPickedImage(pickedImage: com.b.a.a.a.b) {
        if (imageSide == "front") {
            frontImageFile = pickedImage.b()
            llFrontImageHolder.visibility = View.GONE
            imgVehicleFront.visibility = View.VISIBLE
            pbProgress.visibility = View.VISIBLE
            // Loading from the local File mirrors the remote front-image flow in populateFields,
            // including restoring the holder if the load fails.
            Glide.with(this).load(frontImageFile)
                    .listener(object : RequestListener<Drawable> {
                        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                            pbProgress.visibility = View.GONE
                            return false
                        }

                        override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                            pbProgress.visibility = View.GONE
                            imgVehicleFront.visibility = View.GONE
                            llFrontImageHolder.visibility = View.VISIBLE
                            return false
                        }
                    })
                    .into(imgVehicleFront)

        } else {
            backImageFile = pickedImage.b()
            llBackImageHolder.visibility = View.GONE
            imgVehicleBack.visibility = View.VISIBLE
            Glide.with(this).load(backImageFile).into(imgVehicleBack)
        }
    }

    private fun fetchVehicleTypes() {
        // With no connection it returns before showing progress, so the type list keeps only the
        // placeholder and the edit form is not filled.
        if (!AppUtils.isInternetConnected(this, true)) return

        showProgress(this)

        ApiClient().createService(VehicleApi::class.java)
                .getVehicleDropdownData(ApiConfig.nonce,
                        ApiConfig.timestamp, ApiConfig.token)
                .enqueue(object : Callback<VehicleDropdownDataResponse> {
                    override fun onFailure(call: Call<VehicleDropdownDataResponse>?, t: Throwable?) {
                        // Callbacks can arrive after the user has left, so views and dialogs are
                        // touched only while the activity is not finishing.
                        if (isFinishing) return
                        Log.e("Error", "onFailure" + t?.message)
                        dismissProgressDialog()
                        showSnackbar("Something went wrong")
                    }

                    override fun onResponse(call: Call<VehicleDropdownDataResponse>?, response: Response<VehicleDropdownDataResponse>?) {
                        if (isFinishing) return
                        dismissProgressDialog()
                        if (response!!.isSuccessful) {
                            val mBean = response.body()
                            // A successful HTTP reply still counts as an error unless the body's
                            // own responseCode is 200; those cases go to handleError with the
                            // server's code and message.
                            if ((mBean?.responseCode != null) && (mBean.responseCode == 200)) {
                                if (mBean.responseData != null) {
                                    // Types are appended only when the states field is non-null,
                                    // while populateFields runs whenever responseData is present.
                                    if (mBean.responseData?.states != null) {
                                        listVehicleType.addAll(mBean.responseData!!.vehicleTypes!!)
                                        adapterVehicleType.notifyDataSetChanged()
                                    }
                                    populateFields()
                                }

                            } else {
                                handleError(mBean?.responseCode, mBean?.responseMessage)
                            }
                        } else {
                            // An HTTP error status reaches handleError with neither code nor
                            // message.
                            handleError(null, null)
                        }
                    }
                })
    }

    private fun addVehicle() {
        if (!AppUtils.isInternetConnected(this, true)) return
        showProgress(this)

        val vehicleApi = ApiClient().createService(VehicleApi::class.java)

        // validateInput has already ruled out position 0, so the selected item is a fetched type
        // with a real iVehicleTypeId.
        val selectedVehicleType = spinnerVehicleType.selectedItem as VehicleTypeResponseData
        val vehicleNumber = editVehicleNumber.text.toString()
        val vehicleName = editVehicleName.text.toString()
        val vehicleModelName = editVehicleModel.text.toString()
        val vehicleTypeId: Int = selectedVehicleType.iVehicleTypeId
        val state = editState.text.toString()

        // Each side becomes a part only if the user picked a file for it in this session;
        // otherwise buildImagePart yields null for that side.
        val imageFileBody = buildImagePart("front")

        // The auth key comes from the activity's shared preferences under "auth_key".
        val authKey = prefs.getString("auth_key", "") as String
        val responseCall: Call<VehicleResponse> = vehicleApi.addVehicle(ApiConfig.nonce,
                ApiConfig.timestamp, ApiConfig.token,
                authKey, vehicleTypeId, vehicleNumber, vehicleName, vehicleModelName,
                vStateName = state, iVehicleImage = imageFileBody, vVehicleBackImage = buildImagePart("back"))

        responseCall.enqueue(object : Callback<VehicleResponse> {
            override fun onFailure(call: Call<VehicleResponse>?, t: Throwable?) {
                // Unlike fetchVehicleTypes, this logs the failure before checking isFinishing.
                Log.e("Error", "onFailure" + t?.message)
                if (isFinishing) return
                dismissProgressDialog()
                showSnackbar("Something went wrong!!!")
            }

            override fun onResponse(call: Call<VehicleResponse>?, response: Response<VehicleResponse>?) {
                if (isFinishing) return
                dismissProgressDialog()
                if (response!!.isSuccessful) {
                    val mBean = response.body()
                    if ((mBean?.responseCode != null) && (mBean.responseCode == 200)) {
                        showToast(mBean.responseMessage)
                        // After signup the stored user_info gets accountStatus 3, and HomeActivity
                        // starts with NEW_TASK and CLEAR_TASK so the sign-up screens are removed
                        // from the back stack.
                        if (fromScreen == "signup") {
                            val userDetails = getObjectPref("user_info", UserMasterResponseData::class.java)
                            userDetails.accountStatus = 3
                            savePref("user_info", userDetails)
                            AppUtils.hideKeyboard(this@AddVehiclesActivity)
                            val intent = Intent(this@AddVehiclesActivity, HomeActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            startActivity(intent)
                        } else if (fromScreen == "my_vehicle" || fromScreen == "select_vehicle") {
                            // The ADD event carries the new vehicle to EventBus subscribers, and
                            // the same vehicle goes back to the caller as the "vehicle_data"
                            // result.
                            EventBus.getDefault().post(VehicleListEvent(EventType.ADD, mBean.responseData))
                            AppUtils.hideKeyboard(this@AddVehiclesActivity)
                            val result = Intent()
                            result.putExtra("vehicle_data", mBean.responseData)
                            setResult(RESULT_OK, result)
                        } else {
                            // For any other fromScreen, including an empty one, the method returns
                            // before finish, so the screen stays open after the success toast.
                            return
                        }
                        finish()
                    } else {
                        handleError(mBean?.responseCode, mBean?.responseMessage)
                    }
                } else {
                    handleError(null, null)
                }
            }
        })
    }

    /**
     * Mirrors addVehicle but also sends the edited vehicle's id, and on success always posts
     * UPDATE, returns the vehicle as the result and finishes, whatever fromScreen holds.
     */
    private fun updateVehicle() {
        if (!AppUtils.isInternetConnected(this, true)) return
        showProgress(this)

        val vehicleApi = ApiClient().createService(VehicleApi::class.java)

        val selectedVehicleType = spinnerVehicleType.selectedItem as VehicleTypeResponseData
        val vehicleNumber = editVehicleNumber.text.toString()
        val vehicleName = editVehicleName.text.toString()
        val vehicleModelName = editVehicleModel.text.toString()
        val vehicleTypeId: Int = selectedVehicleType.iVehicleTypeId
        val state = editState.text.toString()

        val imageFileBody = buildImagePart("front")
        // Reached only from the Save branch taken when vehicleData is non-null; a null vehicleId
        // would throw here.
        val vehicleId = vehicleData!!.vehicleId!!
        val authKey = prefs.getString("auth_key", "") as String
        val responseCall: Call<VehicleResponse> = vehicleApi.updateVehicle(ApiConfig.nonce,
                ApiConfig.timestamp, ApiConfig.token,
                authKey, vehicleId, vehicleTypeId, vehicleNumber, vehicleName, vehicleModelName,
                vStateName = state, iVehicleImage = imageFileBody, vVehicleBackImage = buildImagePart("back"))

        responseCall.enqueue(object : Callback<VehicleResponse> {
            override fun onFailure(call: Call<VehicleResponse>?, t: Throwable?) {
                Log.e("Error", "onFailure" + t?.message)
                if (isFinishing) return
                dismissProgressDialog()
                showSnackbar("Something went wrong!!!")
            }

            override fun onResponse(call: Call<VehicleResponse>?, response: Response<VehicleResponse>?) {
                if (isFinishing) return
                dismissProgressDialog()
                if (response!!.isSuccessful) {
                    val mBean = response.body()
                    if ((mBean?.responseCode != null) && (mBean.responseCode == 200)) {
                        showToast(mBean.responseMessage)
                        EventBus.getDefault().post(VehicleListEvent(EventType.UPDATE, mBean.responseData))
                        val result = Intent()
                        result.putExtra("vehicle_data", mBean.responseData)
                        setResult(RESULT_OK, result)
                        finish()
                    } else {
                        handleError(mBean?.responseCode, mBean?.responseMessage)
                    }
                } else {
                    handleError(null, null)
                }
            }
        })
    }

    /**
     * Maps "front" or "back" to its form field name and stored file. For example, "front" with
     * frontImageFile null gives null, and any other key also gives null.
     */
    private fun buildImagePart(fileKey: String): MultipartBody.Part? {
        var imageFileBody: MultipartBody.Part? = null
        when {
            fileKey == "front" && frontImageFile != null -> imageFileBody = createImagePart("vVehicleFrontImage", frontImageFile!!.absolutePath)
            fileKey == "back" && backImageFile != null -> imageFileBody = createImagePart("vVehicleBackImage", backImageFile!!.absolutePath)
        }
        return imageFileBody
    }

    private fun createImagePart(name: String, path: String): MultipartBody.Part = File(path).let {
        MultipartBody.Part.createFormData(name, it.name, RequestBody.create(MediaType.parse("image/*"), it))
    }
}
