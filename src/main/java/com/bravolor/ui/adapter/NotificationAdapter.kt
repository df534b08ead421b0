/*
 * Lists user notifications, with null entries drawn as loading rows. Item rows show an optional
 * title, the message and a relative time. The isRead flag chooses between a plain look and an
 * accent look. A tap passes the row index to the ItemActionListener.
 */
package com.bravolor.ui.adapter

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bravolor.data.callback.ItemActionListener
import com.bravolor.user.R
import com.bravolor.util.RelativeTimeFormatter
import com.bravolor.util.VIEWTYPE_ITEM
import com.bravolor.util.VIEWTYPE_LOADING
import com.network.model.UserNotificationResponseData
import kotlinx.android.synthetic.main.item_notification_list.view.*

class NotificationAdapter(private val itemList: List<Any?>, val callback: ItemActionListener<UserNotificationResponseData>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // A null entry stands for the loading row shown while more items are fetched
    override fun getItemViewType(position: Int) = if (itemList[position] == null) VIEWTYPE_LOADING else VIEWTYPE_ITEM

    override fun getItemCount() = itemList.size

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        return if (type == VIEWTYPE_ITEM) {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_notification_list, parent, false)
            ItemHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_loading, parent, false)
            LoadingViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Loading rows get no binding.
        if (holder is ItemHolder) {
            val item = itemList[position] as UserNotificationResponseData
            // A null or empty title hides the title view. Visibility is reset in both branches
            // because recycled rows keep their last state.
            if (!TextUtils.isEmpty(item.notificationTitle)) {
                holder.view.textNotificationTitle.text = item.notificationTitle
                holder.view.textNotificationTitle.visibility = View.VISIBLE
            } else {
                holder.view.textNotificationTitle.visibility = View.GONE
            }
            holder.view.textNotificationMsg.text = item.notificationDesc

            // Any non-zero isRead counts as read. For example, 1 gives a white background and gray
            // time, while 0 gives the accent background and accent time colour.
            if (item.isRead != 0) {
                holder.view.textNotificationTime.setTextColor(ContextCompat.getColor(holder.view.context, R.color.font_gray))
                holder.view.llNotificationContent.setBackgroundColor(ContextCompat.getColor(holder.view.context, R.color.colorWhite))
            } else {
                holder.view.llNotificationContent.setBackgroundColor(ContextCompat.getColor(holder.view.context, R.color.colorAccentNotification))
                holder.view.textNotificationTime.setTextColor(ContextCompat.getColor(holder.view.context, R.color.colorAccent))
            }

            // A null createdAt throws NullPointerException. The 1000L factor makes the product a
            // Long, so for example a createdAt of 5 is passed as 5000.
            holder.view.textNotificationTime.text = RelativeTimeFormatter().formatTimeAgo(item.createdAt!! * 1000L, holder.view.context)

            // The position captured at bind time is what gets reported, so the index is only
            // correct while the row has not moved without being rebound.
            holder.view.setOnClickListener {
                callback.onItemSelected(position)
            }
        }
    }
}
