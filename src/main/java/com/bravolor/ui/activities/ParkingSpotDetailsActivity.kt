/*
 * Shows a parking spot's details screen. The screen has a swipeable pager of two bundled sample
 * images, a row of dot indicators, and a button that passes the spot on to the booking duration
 * screen. onCreate reads the spot from the "data" extra, then setupViews builds the toolbar and
 * pager. setupPager must assign images before createDots and the adapter run, because both take
 * their size from it. The page-change listener keeps the dots in step with the pager by calling
 * highlightDot for each selected page, and dots and images share indices.
 */
package com.bravolor.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.bravolor.ui.activities.booking.BookingDurationActivity
import com.bravolor.ui.base.BaseActivity
import com.bravolor.user.R
import com.bumptech.glide.Glide
import com.network.model.ParkingSpotResponseData
import kotlinx.android.synthetic.main.activity_parking_spot_details.*
import kotlinx.android.synthetic.main.item_parking_spot_image_list.view.*

class ParkingSpotDetailsActivity : BaseActivity() {
    // Stays null when the launching intent has no extras; the Book Now button still forwards it as
    // it is.
    var parkingSpot: ParkingSpotResponseData? = null

    // Drawable resource ids; its size sets the adapter count, the dot count and the highlight
    // loop, so it must be assigned before any of them run.
    private lateinit var images: IntArray
    private lateinit var viewPagerAdapter: ImagePagerAdapter
    // Indicator views in page order: index i is the dot for page i.
    private val dots = ArrayList<View>()

    // Only page selection changes the dots; the scroll callbacks do nothing.
    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageSelected(position: Int) {
            highlightDot(position)
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        override fun onPageScrollStateChanged(state: Int) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parking_spot_details)
        val extras = intent.extras
        if (extras != null)
            parkingSpot = extras.getParcelable("data")
        setupViews()
    }

    private fun setupViews() {
        setUpToolbar(getString(R.string.lbl_parking_lot_details))
        setupPager()
        // Forwards the spot under "data" with "from_screen" set to "booking_add".
        btnBookNow.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    BookingDurationActivity::class.java
                ).putExtra("data", parkingSpot).putExtra("from_screen",
                    "booking_add"
                )
            )
        }
    }

    // Walks every image index so exactly one dot is active: with two pages, position 1 sets dot 0
    // inactive and dot 1 active. Relies on dots holding one view per image, which createDots
    // provides.
    private fun highlightDot(position: Int) {
        for (i in images.indices) {
            if (i == position) {
                dots[i].setBackgroundResource(R.drawable.pager_dot_active)
            } else {
                dots[i].setBackgroundResource(R.drawable.pager_dot_inactive)
            }
        }
    }

    private fun setupPager() {
        images = intArrayOf(
            R.drawable.sample_spot_details1,
            R.drawable.sample_spot_details
        )
        // The dots are built before the adapter is attached, so they exist by the time the first
        // page-selected callback arrives.
        createDots()
        viewPagerAdapter = ImagePagerAdapter()
        vpParkingSpotImage.adapter = viewPagerAdapter
        vpParkingSpotImage.addOnPageChangeListener(pageChangeListener)
    }

    private fun createDots() {
        // The list and the container are both cleared, so a repeated call does not leave stale
        // dots in either one.
        dots.clear()
        layoutDots.removeAllViews()
        for (i in images.indices) {
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // These sizes are raw pixels, not dp: each dot is 30 by 30 px with a 15 px left
            // margin.
            layoutParams.width = 30
            layoutParams.height = 30
            layoutParams.setMargins(15, 0, 0, 0)
            val dot = View(this)
            dot.layoutParams = layoutParams
            dot.setBackgroundResource(R.drawable.pager_dot_inactive)
            layoutDots.addView(dot)
            dots.add(dot)
        }
        // The pager starts on page 0, so the first dot starts active; the size check covers an
        // empty image array.
        if (dots.size > 0) {
            dots[0].setBackgroundResource(R.drawable.pager_dot_active)
        }
    }

    // An inner class, so it reads the activity's images array directly.
    inner class ImagePagerAdapter : PagerAdapter() {
        private var inflater: LayoutInflater? = null
        override fun getCount(): Int {
            return images.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // Each page is keyed by its inflated view, because instantiateItem returns the view
            // itself.
            return view == obj
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The inflater is fetched again on every call.
            inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater!!.inflate(R.layout.item_parking_spot_image_list, container, false)
            val imageView = view.imgParking
            // Glide loads the drawable resource id for this position into the page's image view.
            Glide.with(imageView.context).load(images[position]).into(imageView)
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // The cast matches the view that instantiateItem returned as the page key.
            container.removeView(`object` as View)
        }
    }
}
