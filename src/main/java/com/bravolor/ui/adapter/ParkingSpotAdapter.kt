/*
 * Shows parking spots in a list that can end in a loading row. A null entry in itemList gets the
 * loading layout, and any other entry is bound as a spot. Selecting a spot row reports its adapter
 * position to the shared ItemActionListener.
 */
package com.bravolor.ui.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bravolor.data.callback.ItemActionListener
import com.bravolor.user.R
import com.bravolor.util.VIEWTYPE_ITEM
import com.bravolor.util.VIEWTYPE_LOADING
import com.network.model.ParkingSpotResponseData
import kotlinx.android.synthetic.main.item_parking_spot_list.view.*

class ParkingSpotAdapter(val callback: ItemActionListener<ParkingSpotResponseData>,
                         private val itemList: ArrayList<out Any?>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int = itemList.size

    // A null entry stands for the loading row
    override fun getItemViewType(position: Int): Int =
            if (itemList[position] == null) VIEWTYPE_LOADING
            else VIEWTYPE_ITEM

    // Only ItemHolder rows are bound, so the loading row is left as inflated.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemHolder) {
            // Any non-null entry must be a ParkingSpotResponseData, or this cast throws.
            val data = itemList[position] as ParkingSpotResponseData

            holder.view.textTitle.text = data.displayTitle
            holder.view.textAddress.text = data.address

            // totalAvailableSlots must be non-null, or this throws. For example, 3 gives the green
            // pin, while 0 or a negative count gives the yellow one.
            if (data.totalAvailableSlots!! > 0) {
                holder.view.imgParkingType?.setImageResource(R.drawable.location_pin_green)  // available
            } else {
                holder.view.imgParkingType?.setImageResource(R.drawable.location_pin_yellow)
            }

            // The vacant details are hidden on every spot row.
            holder.view.textVacantDetails.visibility = View.GONE
            // The listener keeps the position from bind time and hands it to the callback.
            holder.itemView.setOnClickListener { callback.onItemSelected(position = position) }
        }
    }

    // Any view type other than VIEWTYPE_ITEM gets the loading row, matching the null-entry rule
    // above.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            if (viewType == VIEWTYPE_ITEM) {
                ItemHolder(LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_parking_spot_list, parent, false))
            } else {
                LoadingViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_loading, parent, false))
            }
}
