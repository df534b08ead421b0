/*
 * Shows a parking spot's details as a list. Position 0 is a header with the title, address,
 * special instruction and an image pager with dot indicators. Each later position is one
 * vehicle-type availability row from itemList, offset by one. setSpotDetails must be called before
 * any binding, because it stores spotDetails, which the header, the dots, the pager adapter and
 * the slideshow intent all read. Tapping a row reports it to the callback, records it as
 * selectedPosition and rebinds everything, while swiping the pager moves the active dot through
 * one shared page-change listener.
 */
package com.bravolor.ui.adapter

import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bravolor.data.callback.ItemActionListener
import com.bravolor.model.ParkingSpotFilter
import com.bravolor.ui.activities.GallerySlideShowActivity
import com.bravolor.user.R
import com.bumptech.glide.Glide
import com.network.model.ParkingLotAvailibilityResponseData
import com.network.model.ParkingSpotResponseData

class ParkingSpotDetailAdapter(val callback: ItemActionListener<ParkingLotAvailibilityResponseData>, private val dataModel: ParkingSpotFilter?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Row at adapter position p is itemList[p - 1], because the header takes position 0.
     */
    lateinit var itemList: List<ParkingLotAvailibilityResponseData>
    /**
     * Reading this before setSpotDetails throws UninitializedPropertyAccessException, and the
     * header, the dots and the image pager all read it.
     */
    private lateinit var spotDetails: ParkingSpotResponseData
    private val headerViewType = 0
    private val detailViewType = 1
    /**
     * An adapter position, not an itemList index: the starting value 1 marks the first row after
     * the header as selected.
     */
    var selectedPosition = 1
    /**
     * Holds one dot per spot image, rebuilt by createDots and indexed by page number in
     * highlightDot.
     */
    private val dotViews: MutableList<View> = ArrayList()
    private lateinit var imagePagerAdapter: ParkingSpotImagePagerAdapter
    /**
     * For example, three availability entries give four items: the header plus three rows.
     */
    override fun getItemCount(): Int {
        // the list is only known once spot details with parking lots have been set
        return if (::itemList.isInitialized) itemList.size + 1 else 0
    }

    override fun getItemViewType(position: Int): Int {
        return if (isHeaderPosition(position)) {
            headerViewType
        } else detailViewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemViewHolder) {
            // Position 1 maps to itemList[0].
            val itemData = getItemAt(position)
            holder.itemView.findViewById<TextView>(R.id.textVehicleType)?.text = itemData.vehicleTypeName

            // Both branches set all four views, because a recycled holder keeps whatever style it
            // was given last.
            if (position == selectedPosition) {
                holder.itemView.findViewById<LinearLayout>(R.id.llVehicleType).setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.vehicle_type_color_act))
                holder.itemView.findViewById<TextView>(R.id.textVehicleType).setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.vehicle_type_color_normal))
                holder.itemView.findViewById<TextView>(R.id.textVehicleTypeLabel).setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.vehicle_type_color_normal))
                holder.itemView.findViewById<ImageView>(R.id.imgSelected).setImageResource(R.drawable.cb_black_checked)
            } else {
                holder.itemView.findViewById<LinearLayout>(R.id.llVehicleType).setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.vehicle_type_color_normal))
                holder.itemView.findViewById<TextView>(R.id.textVehicleType).setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.vehicle_type_color_act))
                holder.itemView.findViewById<TextView>(R.id.textVehicleTypeLabel).setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.vehicle_type_color_act))
                holder.itemView.findViewById<ImageView>(R.id.imgSelected).setImageResource(R.drawable.cb_black_unchecked)
            }
            holder.itemView.findViewById<TextView>(R.id.textAvailableFor)?.text = buildAvailabilityText(itemData, holder.itemView.context);

            // notifyDataSetChanged rebinds every row, so the previously selected row loses its
            // highlight and the new one gains it.
            holder.itemView.setOnClickListener {
                callback.onItemSelected(position)
                selectedPosition = position
                notifyDataSetChanged()
            }
        } else if (holder is HeaderViewHolder) {
            // The image frame is hidden when the image list is null or empty.
            if (spotDetails.parkingSpotImages != null && spotDetails.parkingSpotImages!!.isNotEmpty()) {
                holder.itemView.findViewById<FrameLayout>(R.id.flSpotImages).visibility = View.VISIBLE
                createDots(holder.itemView)
                // A new pager adapter is made on each header bind, and it reads its images from
                // spotDetails.
                imagePagerAdapter = ParkingSpotImagePagerAdapter(holder.itemView.context)
                holder.itemView.findViewById<ViewPager>(R.id.vpParkingSpotImage).adapter = imagePagerAdapter
                // Removed first: the header is rebound on every row tap, and listeners would pile up.
                holder.itemView.findViewById<ViewPager>(R.id.vpParkingSpotImage).removeOnPageChangeListener(pageChangeListener)
                holder.itemView.findViewById<ViewPager>(R.id.vpParkingSpotImage).addOnPageChangeListener(pageChangeListener)
            } else {
                holder.itemView.findViewById<FrameLayout>(R.id.flSpotImages).visibility = View.GONE
            }
            holder.itemView.findViewById<TextView>(R.id.textTitle).text = spotDetails.displayTitle
            holder.itemView.findViewById<TextView>(R.id.textAddress).text = spotDetails.address
            if (!TextUtils.isEmpty(spotDetails.specialInstruction)) {
                holder.itemView.findViewById<TextView>(R.id.textSpecialInstruction).text = spotDetails.specialInstruction
            } else {
                holder.itemView.findViewById<TextView>(R.id.textSpecialInstruction).text = "No Special Instruction"
            }
        }

    }

    /**
     * viewType comes from getItemViewType, so only the header and detail values are expected, and
     * any other value throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            headerViewType -> {
                val v = layoutInflater.inflate(R.layout.item_parking_spot_detail_list_header, parent, false)
                HeaderViewHolder(v)
            }
            detailViewType -> {
                val v = layoutInflater.inflate(R.layout.item_parking_spot_detail_list, parent, false)
                ItemViewHolder(v)
            }
            else -> throw RuntimeException("there is no type that matches the type $viewType + make sure your using types correctly")
        }
    }

    /**
     * itemList is assigned only when parkingLots is non-null. Otherwise it keeps the earlier list,
     * or stays uninitialized so the count is 0 and not even the header shows.
     * A missing availability list counts as empty, so only the header shows.
     */
    fun setSpotDetails(parkingSpotResponseData: ParkingSpotResponseData) {
        spotDetails = parkingSpotResponseData
        if (spotDetails.parkingLots != null) {
            itemList = parkingSpotResponseData.parkingLotAvailibility ?: emptyList()
        }
        // This runs even when itemList keeps its old value, so the header is redrawn with the new
        // details.
        notifyDataSetChanged()
    }

    /**
     * Joins the labels of each period whose count is at least 1, in hourly, daily, monthly order,
     * separated by "/ ". For example, hour 2, day 0, month 1 gives the hourly label, "/ ", then
     * the monthly label. All zeros give an empty string, and a null count throws because of !!.
     */
    private fun buildAvailabilityText(itemData: ParkingLotAvailibilityResponseData, context: Context): String {
        val availabilityText = StringBuilder()
        if (itemData.availableForHour!! >= 1) {
            availabilityText.append(context.getString(R.string.duration_hourly))
        }
        if (itemData.availableForDay!! >= 1) {
            if (availabilityText.isNotEmpty()) {
                availabilityText.append("/ ")
            }
            availabilityText.append(context.getString(R.string.duration_Daily))
        }
        if (itemData.availableForMonth!! >= 1) {
            if (availabilityText.isNotEmpty()) {
                availabilityText.append("/ ")
            }
            availabilityText.append(context.getString(R.string.duration_Monthly))
        }
        return availabilityText.toString()
    }

    private fun isHeaderPosition(position: Int): Boolean {
        return position == 0
    }

    private fun getItemAt(position: Int): ParkingLotAvailibilityResponseData {
        return itemList[position - 1]
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Clears the old dots first, so repeated header binds do not stack them. Each dot is 30 by 30
     * pixels with a 15-pixel left margin, and the first dot starts active. The row is shown only
     * when there are at least two images.
     */
    private fun createDots(view: View) {
        dotViews.clear()
        view.findViewById<LinearLayout>(R.id.layoutDots).removeAllViews()
        for (i in 0 until spotDetails.parkingSpotImages!!.size) {
            val dotParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dotParams.height = 30
            dotParams.width = 30
            dotParams.setMargins(15, 0, 0, 0)
            val dot = View(view.context)
            dot.layoutParams = dotParams
            dot.setBackgroundResource(R.drawable.pager_dot_inactive)
            view.findViewById<LinearLayout>(R.id.layoutDots).addView(dot)
            dotViews.add(dot)
        }
        if (dotViews.size > 0) dotViews[0].setBackgroundResource(R.drawable.pager_dot_active)

        if (dotViews.size > 1) {
            view.findViewById<LinearLayout>(R.id.layoutDots).visibility = View.VISIBLE
        } else {
            view.findViewById<LinearLayout>(R.id.layoutDots).visibility = View.GONE
        }
    }

    /**
     * One instance is kept, so the removeOnPageChangeListener call made on each header bind can
     * find and remove the one added before.
     */
    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        override fun onPageScrollStateChanged(state: Int) {}
        override fun onPageSelected(position: Int) {
            highlightDot(position)
        }
    }

    /**
     * Loops over the image count, which matches dotViews because both come from the same list. For
     * example, page 2 of 4 makes dot 2 active and the other three inactive.
     */
    private fun highlightDot(position: Int) {
        for (i in 0 until spotDetails.parkingSpotImages!!.size) {
            // highlight the tabbed dot and not the rest
            dotViews[i].setBackgroundResource(if (i == position) R.drawable.pager_dot_active else R.drawable.pager_dot_inactive)
        }
    }

    /**
     * Throws if setSpotDetails has not been called yet.
     */
    fun getSpotDetails(): ParkingSpotResponseData {
        return spotDetails
    }

    /**
     * Each page shows one spot image, and its page count follows the current spotDetails image
     * list, with 0 when that list is null.
     */
    inner class ParkingSpotImagePagerAdapter(val context: Context) : PagerAdapter() {
        private var inflater: LayoutInflater? = null

        override fun getCount(): Int {
            return if (spotDetails.parkingSpotImages != null) {
                spotDetails.parkingSpotImages!!.size
            } else 0
        }
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // Each page's view is its own key, because instantiateItem returns the inflated view
            // itself.
            return view === `object`
        }
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater!!.inflate(R.layout.item_parking_spot_image_list, container, false)
            val imgParking = view.findViewById<ImageView>(R.id.imgParking)
            // The image address is the base parkingSpotImageUrl joined directly with the image
            // entry, with no separator added.
            var imgUrl = spotDetails.parkingSpotImageUrl + spotDetails.parkingSpotImages?.get(position)
            Glide.with(imgParking.context)
                    .load(imgUrl)
                    .listener(ImageLoadListener(view, imgParking))
                    .into(imgParking)
            // Opens the slideshow at the tapped page, passing the title, the full image list, the
            // base address and the position.
            view.setOnClickListener {
                val intent = Intent(context, GallerySlideShowActivity::class.java)
                intent.putExtra("title", context.getString(R.string.lbl_parking_lot_details))
                // The cast needs the list to be an ArrayList at runtime, or it throws
                // ClassCastException.
                intent.putExtra("vehicle_images", spotDetails.parkingSpotImages as ArrayList<String>)
                intent.putExtra("vehicle_images_header", spotDetails.parkingSpotImageUrl)
                intent.putExtra("position", position)
                context.startActivity(intent)
            }
            // The page must be added to the container here, and the same view is returned as the
            // key that isViewFromObject matches.
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // Removes the page view that instantiateItem added and returned as its key.
            container.removeView(`object` as View)
        }


    }
}
