/*
 * Shows one vehicle, read as a parcel under "vehicle_data" from the launching intent: its text
 * fields, a swipeable pager of its front and back images with dot indicators, and buttons to edit
 * or delete it. The vehicle field is the single source; bindVehicleDetails and setupImages rebuild
 * views from it, and setupImages rebuilds images, dotViews and pagerAdapter together so pages and
 * dots keep the same count. Delete asks for confirmation, sends a network request, and on success
 * posts a DELETE event on the default EventBus and finishes. Edit starts AddVehiclesActivity for
 * result with request code 2, and a returned vehicle rebinds the screen.
 */
package com.bravolor.ui.activities.vehicle

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatButton
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.bravolor.user.R.id as Id
import com.bravolor.events.EventType
import com.bravolor.events.VehicleListEvent
import com.bravolor.ui.activities.GallerySlideShowActivity
import com.bravolor.ui.base.BaseActivity
import com.bravolor.user.R
import com.bravolor.util.ApiConfig
import com.bravolor.util.AppUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.network.ApiClient
import com.network.api.VehicleApi
import com.network.model.ContactResponse
import com.network.model.VehicleResponseData
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A activity class for handling UI and related actions for vehicle details.
 */
class VehicleDetailsActivity : BaseActivity(), View.OnClickListener {

    /**
     * Null until an intent or an edit result supplies "vehicle_data"; the bind steps read it
     * through null-safe checks.
     */
    private var vehicle: VehicleResponseData? = null
    /**
     * Full image URLs built in setupImages, which setupViews calls before any page or dot reads
     * this list.
     */
    private lateinit var images: ArrayList<String>
    private lateinit var pagerAdapter: ImagePagerAdapter
    /**
     * One dot per entry of images, in the same order; highlightDot indexes it by image position,
     * so both lists must stay the same length.
     */
    private val dotViews: MutableList<View>

    init {
        dotViews = ArrayList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle_details)
        // Extras may be absent; vehicle then stays null and only the toolbar, an empty pager and
        // the button listeners are set up.
        if (intent.extras != null) {
            vehicle = intent.extras!!.getParcelable<VehicleResponseData>("vehicle_data")
        }
        setupViews()
    }

    /**
     * Method to setup required views and data.
     */
    private fun setupViews() {
        setUpToolbar(getString(R.string.lbl_vehicle_detatails))

        // Runs even with a null vehicle, giving an empty image list so the adapter and dot
        // container always exist.
        setupImages()

        if (vehicle != null) {
            bindVehicleDetails()
        }

        // Both buttons share this activity's onClick, which routes by view id.
        findViewById<AppCompatButton>(Id.btnDeleteVehicle).setOnClickListener(this)
        findViewById<AppCompatButton>(Id.btnEditVehicle).setOnClickListener(this)
    }

    /**
     * Method to create delete vehicle request.
     */
    private fun requestDelete(vehicle: VehicleResponseData) {
        // With no connection reported, neither a progress dialog nor a request is made.
        if (!AppUtils.isInternetConnected(this, true)) {
            return
        }

        showProgress(this, "")

        val apiService = ApiClient().createService(VehicleApi::class.java)
        apiService
                .deleteVehicle(ApiConfig.nonce, ApiConfig.timestamp, ApiConfig.token, prefs.getString("auth_key", "") as String, vehicle.vehicleId!!)
                .enqueue(object : Callback<ContactResponse> {
                    override fun onResponse(call: Call<ContactResponse>?, response: Response<ContactResponse>?) {
                        // The result is dropped once the activity is finishing, so no toast or
                        // error is shown on a closing screen.
                        if (isFinishing) return

                        dismissProgressDialog()
                        // A non-2xx HTTP status reaches handleError with no code and no message.
                        if (response!!.isSuccessful) {
                            val body = response.body()
                            // HTTP success alone is not enough: the body's responseCode must also
                            // be 200, otherwise its code and message go to handleError.
                            if (body != null && body.responseCode == 200) { // success
                                // The event is posted before finish, so subscribers learn which
                                // vehicle was removed.
                                val event = VehicleListEvent(EventType.DELETE, vehicle)
                                EventBus.getDefault().post(event)
                                showToast(body.responseMessage)
                                finish()
                            } else {
                                handleError(body?.responseCode, body?.responseMessage)
                            }
                        } else {
                            handleError(null, null)
                        }
                    }

                    override fun onFailure(call: Call<ContactResponse>?, t: Throwable?) {
                        Log.e("Error", "onFailure" + t?.message)
                        dismissProgressDialog()
                        // Unlike onResponse, the dialog is dismissed before the finishing check.
                        if (isFinishing) return

                        showSnackbar("Something went wrong!!!")
                    }
                })
    }

    /**
     * Binds the vehicle data with views.
     */
    private fun bindVehicleDetails() {
        // bind vehicle name
        if (!TextUtils.isEmpty(vehicle?.vehicleName)) {
            // A blank value leaves the view's current text; only the model name falls back to
            // not_available.
            findViewById<TextView>(Id.textVehicleName).text = vehicle!!.vehicleName
        }

        // bind vehicle model name
        if (!TextUtils.isEmpty(vehicle?.vehicleModelName)) {
            findViewById<TextView>(Id.textVehicleModel).text = vehicle!!.vehicleModelName
        } else {
            findViewById<TextView>(Id.textVehicleModel).text = getString(R.string.not_available)
        }

        // bind vehicle plate number
        if (!TextUtils.isEmpty(vehicle?.plateNumber)) {
            findViewById<TextView>(Id.textVehicleNumber).text = vehicle!!.plateNumber
        }

        // bind vehicle state
        if (!TextUtils.isEmpty(vehicle?.stateName)) {
            findViewById<TextView>(Id.textStateName).text = vehicle!!.stateName
        }

        // bind vehicle type name
        if (!TextUtils.isEmpty(vehicle?.vehicleTypeName)) {
            findViewById<TextView>(Id.textVehicleType).text = vehicle!!.vehicleTypeName
        }

        // bind images
        if (!TextUtils.isEmpty(vehicle?.vehicleImageUrl)) {
            // Rebuilds the images, dots and adapter from the current vehicle, but only when the
            // base image URL is set.
            setupImages()
        }

        // Shown if either image name is non-empty; for example, a back image alone shows the frame
        // with one page and no dots.
        findViewById<FrameLayout>(Id.flVehicleImages).visibility = if (!TextUtils.isEmpty(vehicle?.vehicleFrontImage)
                || !TextUtils.isEmpty(vehicle?.vehicleBackImage)) View.VISIBLE else View.GONE
    }

    /**
     * Performs the view update associated with page changes.
     *
     * @param position position of the new selected page
     */
    private fun highlightDot(position: Int) {
        // Loops over images rather than dotViews; setupDots builds both to the same length.
        for (i in images.indices) {
            dotViews[i].setBackgroundResource(if (i == position) R.drawable.pager_dot_active else R.drawable.pager_dot_inactive)
        }
    }

    // setup images for view pager
    private fun setupImages() {
        // A fresh list on each call keeps old URLs from surviving a rebind. Each entry is the base
        // URL joined with a file name, so with both names set the front image is page 0 and the
        // back image is page 1.
        images = ArrayList<String>()
        if (!TextUtils.isEmpty(vehicle?.vehicleFrontImage)) {
            images.add(vehicle!!.vehicleImageUrl + vehicle!!.vehicleFrontImage)
        }
        if (!TextUtils.isEmpty(vehicle?.vehicleBackImage)) {
            images.add(vehicle!!.vehicleImageUrl + vehicle!!.vehicleBackImage)
        }

        // Dots come after the list is filled because their count is taken from images.
        setupDots()

        // A new adapter, rather than a notify on the old one, makes the pager reload every page
        // from the new list.
        pagerAdapter = ImagePagerAdapter()
        findViewById<ViewPager>(Id.vpParkingSpotImage).adapter = pagerAdapter
        findViewById<ViewPager>(Id.vpParkingSpotImage).addOnPageChangeListener(pageListener)
    }

    // setup total dots based on total images
    private fun setupDots() {
        // Both the list and the container are cleared so dots from an earlier call do not pile up.
        dotViews.clear()
        findViewById<LinearLayout>(Id.layoutDots).removeAllViews()

        for (i in images.indices) {
            val params = LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            // Raw pixel sizes: a 30 by 30 dot with a 15 pixel left gap.
            params.width = 30
            params.height = 30
            params.setMargins(15, 0, 0, 0)
            val dot = View(this)
            dot.layoutParams = params
            dot.setBackgroundResource(R.drawable.pager_dot_inactive)
            findViewById<LinearLayout>(Id.layoutDots).addView(dot)
            dotViews.add(dot)
        }
        // The first dot starts active, matching the pager's initial page 0.
        if (dotViews.size > 0) {
            dotViews[0].setBackgroundResource(R.drawable.pager_dot_active)
        }

        // One image or none shows no indicator; two images show two dots.
        findViewById<LinearLayout>(Id.layoutDots).visibility = if (dotViews.size > 1) View.VISIBLE else View.GONE
    }

    /**
     * ImagePager Adapter class for displaying images in the VP.
     */
    internal inner class ImagePagerAdapter : PagerAdapter() {
        private var inflater: LayoutInflater? = null

        override fun getCount(): Int {
            // Reads the outer images list at call time, so it follows whatever list setupImages
            // last built.
            return images.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // instantiateItem returns the page view itself as its key, so an identity check
            // matches them.
            return view === obj
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The inflater is fetched again for every page.
            inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater!!.inflate(R.layout.item_vehicle_details, container, false)

            val imageView = view.findViewById<ImageView>(Id.imgVehicle)
            // An empty entry gets the placeholder and no spinner instead of a load.
            if (!TextUtils.isEmpty(images!![position])) {
                view.findViewById<ProgressBar>(Id.pbProgress).visibility = View.VISIBLE
                // The spinner stays visible until ImageLoadListener hides it on success or
                // failure.
                Glide.with(imageView.context).load(images!![position])
                        .listener(ImageLoadListener(view, imageView))
                        .into(imageView)
            } else {
                view.findViewById<ProgressBar>(Id.pbProgress).visibility = View.GONE
                imageView.setImageResource(R.drawable.ic_place_holder_vehicle)
            }

            container.addView(view)

            // A tap opens the slideshow with the whole list and this page's index.
            view.setOnClickListener {
                val intent = Intent(this@VehicleDetailsActivity, GallerySlideShowActivity::class.java)
                intent.putExtra("title", getString(R.string.lbl_vehicle_detatails))
                intent.putExtra("vehicle_images", images)
                intent.putExtra("position", position)
                startActivity(intent)
            }

            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // The key is the view returned by instantiateItem, so it can be removed directly.
            container.removeView(`object` as View)
        }

        internal inner class ImageLoadListener(private val view: View, private val imageView: ImageView) : RequestListener<Drawable> {

            override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                view.findViewById<ProgressBar>(Id.pbProgress).visibility = View.GONE
                imageView.setImageResource(R.drawable.ic_place_holder_vehicle)
                // Returning false lets Glide go on with its normal handling of the failure after
                // the placeholder is set.
                return false
            }

            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                view.findViewById<ProgressBar>(Id.pbProgress).visibility = View.GONE
                // Returning false lets Glide put the loaded drawable into the ImageView itself.
                return false
            }
        }
    }

    /**
     * ViewPager.OnPageChangeListener for updating the dot views.
     */
    private val pageListener = object : ViewPager.OnPageChangeListener {
        // Keeps the dots in step with swipes; scroll and state callbacks need no work.
        override fun onPageSelected(position: Int) {
            highlightDot(position)
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        override fun onPageScrollStateChanged(state: Int) {}
    }

    // show delete confirmation dialog
    private fun showDeleteConfirmation() {
        // OK sends the delete request for the current vehicle; Cancel only closes the dialog
        // through the shared listener.
        AlertDialog.Builder(this)
                .setTitle(R.string.title_delete)
                .setMessage(R.string.msg_delete)
                .setPositiveButton(android.R.string.ok) { dialog, which ->
                    requestDelete(this.vehicle!!)
                }
                .setNegativeButton(android.R.string.cancel, DismissClickListener)
                .create().show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 2 matches the edit launch in onClick; the result is applied only with
        // RESULT_OK and a "vehicle_data" extra present.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("vehicle_data")) {
            vehicle = data.getParcelableExtra("vehicle_data")

            if (vehicle != null) {
                // Rebinding reuses the same rules, so blank fields in the returned vehicle keep
                // their previous text.
                bindVehicleDetails()
            }
        }
    }

    override fun onClick(view: View?) {
        // Cases use R.id, as do the listeners, set through its alias Id.
        when (view!!.id) {
            R.id.btnDeleteVehicle -> showDeleteConfirmation()
            R.id.btnEditVehicle -> {
                // Passes the current vehicle and the from_screen tag; the edited vehicle comes
                // back through onActivityResult with code 2.
                val intent = Intent(this, AddVehiclesActivity::class.java).putExtra("from_screen", "my_vehicle")
                intent.putExtra("vehicle_data", vehicle)
                startActivityForResult(intent, 2)
            }
        }
    }
}
