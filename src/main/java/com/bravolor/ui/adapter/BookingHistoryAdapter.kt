/*
 * Shows booking history rows in a RecyclerView, with any null list entry drawn as a loading row
 * instead of a booking. onCreateViewHolder picks the layout from the view type. onBindViewHolder
 * fills only item rows from UserBookingResponseData, using price and duration formatting from the
 * hosting BaseActivity. Tapping a row reports its adapter position to the
 * OnPositionChangeListener.
 */
package com.bravolor.ui.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.bravolor.data.callback.OnPositionChangeListener
import com.bravolor.user.R
import com.bravolor.util.RelativeTimeFormatter
import com.bravolor.util.VIEWTYPE_ITEM
import com.bravolor.util.VIEWTYPE_LOADING
import com.bravolor.util.fixTwoDigit
import com.bravolor.ui.base.BaseActivity
import com.network.model.UserBookingResponseData
import kotlinx.android.synthetic.main.item_history_list.view.*

class BookingHistoryAdapter(val callback: OnPositionChangeListener, private val itemList: ArrayList<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var selectedPosition = 0
    var selectedIds = ArrayList<Int>()

    // A null entry stands for the loading row shown while more items are fetched
    override fun getItemViewType(position: Int) = if (itemList[position] == null) VIEWTYPE_LOADING else VIEWTYPE_ITEM
    override fun getItemCount() = itemList.size

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        return if (type == VIEWTYPE_ITEM) {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_history_list, parent, false)
            ItemHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_loading, parent, false)
            LoadingViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Loading rows fall through with nothing bound, because their layout holds no data.
        if (holder is ItemHolder) {
            // Every non-null entry must be a UserBookingResponseData; any other type throws
            // ClassCastException here.
            val item = itemList[position] as UserBookingResponseData
            // The list must live inside a BaseActivity, since price and duration text come from
            // its helpers and the cast throws otherwise.
            val baseActivity = holder.view.context as BaseActivity
            holder.view.textTitle.text = item.parkingSpotDetail?.displayTitle
            holder.view.textAddress.text = item.parkingSpotDetail?.address
            // A null parkingRate throws NullPointerException; the rate format receives the
            // formatted price first and then the duration text for parkingUnitType.
            holder.view.textRate.text =
                    String.format(holder.view.context.getString(R.string.rate_format),
                            (baseActivity.formatPrice(item.parkingRate!!, fixTwoDigit)), baseActivity.getDurationText(item.parkingUnitType))

            holder.view.textDate.text =
                    String.format(holder.view.context.getString(R.string.date_format), RelativeTimeFormatter().formatDayWithOrdinal(item.parkingFromDatetime))

            // adapterPosition is read when the tap happens, not at bind time, so the index matches
            // the row's current place after items are inserted or removed.
            holder.view.llHistory.setOnClickListener({ callback.onPositionChanged(holder.adapterPosition) })
        }
    }
}
