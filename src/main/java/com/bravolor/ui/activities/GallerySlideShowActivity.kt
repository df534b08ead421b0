/*
 * Shows a swipeable gallery of image URLs passed in the launching intent, opening at a given
 * index. onCreate reads the title, an optional URL prefix, the image list and the start position;
 * initViews then binds the pager to ImagePagerAdapter and jumps to that index. initViews must run
 * after the extras are read, because the adapter and the counter read images directly. The adapter
 * inflates one page per image, prefixes its URL when a header is set and loads it into a zoomable
 * PhotoView with Glide. Page selections feed updateCounter, so the "n of N" label follows the
 * visible page.
 */
package com.bravolor.ui.activities

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.bravolor.ui.base.BaseActivity
import com.bravolor.user.R
import com.bravolor.widgets.HackyViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.chrisbanes.photoview.PhotoView

class GallerySlideShowActivity : BaseActivity() {
    private lateinit var viewPager: HackyViewPager
    /**
     * Start index from the extras; 0 when the intent has none.
     */
    private var position: Int = 0

    private lateinit var adapter: ImagePagerAdapter
    /**
     * Shared by the adapter's page count, its URL lookup and the counter label; it is replaced in
     * onCreate before the adapter exists.
     */
    private var images: ArrayList<String> = ArrayList()
    private lateinit var countText: TextView
    private lateinit var totalCountLayout: LinearLayout
    private var title: String? = null
    /**
     * Prepended to every entry when non-empty: header "base/" and entry "a.jpg" load "base/a.jpg".
     */
    private var imagesHeader: String = ""

    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
            // Nothing to do
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // Nothing to do
        }

        // Fires on swipes, so the label follows the page the user lands on.
        override fun onPageSelected(position: Int) {
            updateCounter(position)
        }
    }

    private fun initViews() {
        setUpToolbar(title)

        viewPager = findViewById(R.id.viewpager)
        countText = findViewById(R.id.tvCount)
        totalCountLayout = findViewById(R.id.llTotalCount)

        adapter = ImagePagerAdapter()
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(pageChangeListener)

        setCurrentPage(position)
    }

    private fun setCurrentPage(position: Int) {
        // Passing false jumps to the start page without a scroll animation.
        viewPager.setCurrentItem(position, false)
        updateCounter(position)

        // The counter appears only for two or more images. An intent without extras leaves images
        // empty.
        totalCountLayout.visibility = if (images.size > 1) View.VISIBLE else View.GONE
    }

    private fun updateCounter(index: Int) {
        // Converts the zero-based index for display: index 0 of three images reads "1 of 3".
        countText.text = ("${index + 1} of ${images.size}")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery_slide_show)
        intent.extras?.let {
            title = it.getString("title", "")
            imagesHeader = it.getString("vehicle_images_header", "")
            // Expects a serializable ArrayList of strings under this key; position is an index
            // into that list.
            images = it.getSerializable("vehicle_images") as ArrayList<String>
            position = it.getInt("position")
        }
        initViews()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar's up arrow behaves like the back button; the item is still passed on to
        // super.
        if (item!!.itemId == android.R.id.home) {
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    inner class ImagePagerAdapter : PagerAdapter() {
        private lateinit var inflater: LayoutInflater

        override fun getCount(): Int {
            return images.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Fetched again for every page rather than once per adapter.
            inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // attachToRoot is false because the layout is added to the container by hand below and
            // returned as the page key.
            val imageLayout = inflater.inflate(R.layout.row_slideshow_image, container, false)
            val imageView = imageLayout.findViewById<PhotoView>(R.id.ivPhoto)
            val progressBar = imageLayout.findViewById<ProgressBar>(R.id.pbProgress)

            var imageUrl = images[position]
            if (!TextUtils.isEmpty(imagesHeader)) {
                imageUrl = imagesHeader + imageUrl
            }

            progressBar.visibility = View.VISIBLE
            // The listener only hides the spinner, on success and on failure alike; returning
            // false leaves Glide's normal handling in place, so the image or error drawable is
            // still set on the target.
            Glide.with(this@GallerySlideShowActivity).load(imageUrl).listener(object : RequestListener<Drawable> {
                override fun onResourceReady(
                    resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean
                ): Boolean {
                    // Handle success
                    progressBar.visibility = View.GONE
                    return false
                }

                override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                    // Handle error if needed
                    progressBar.visibility = View.GONE
                    return false
                }
            }).into(imageView)
            container.addView(imageLayout)
            return imageLayout
        }

        override fun destroyItem(container: ViewGroup, position: Int, objects: Any) {
            // Removes the same view object that instantiateItem returned for this page.
            container.removeView(objects as View?)
        }

        override fun isViewFromObject(view: View, objects: Any): Boolean {
            // Identity check, because instantiateItem uses the inflated view itself as the page
            // key.
            return view === objects as View
        }
    }
}
