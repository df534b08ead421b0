/*
 * Lists cancellation requests with one layout per row, showing the request date, reason and status
 * label. It shows the admin reply time and reply text only when they exist. Status labels come
 * from the hosting BaseActivity, so the list must sit inside one.
 */
package com.bravolor.ui.adapter

import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bravolor.data.callback.OnPositionChangeListener
import com.bravolor.ui.base.BaseActivity
import com.bravolor.user.R
import com.bravolor.util.RelativeTimeFormatter
import com.network.model.CancellationRequestResponseData
import kotlinx.android.synthetic.main.item_cancellation_history_list.view.*

class CancellationHistoryAdapter(val viewMode: Int, val callback: OnPositionChangeListener,
                                 private val itemList: ArrayList<CancellationRequestResponseData>) :
        RecyclerView.Adapter<ItemHolder>() {

    override fun getItemCount() = itemList.size

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ItemHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_cancellation_history_list, parent, false)
        return ItemHolder(view)
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val item = itemList[position]
        val baseActivity = holder.view.context as BaseActivity
        holder.view.textRequestedOn.text = RelativeTimeFormatter().formatDayWithOrdinal(item.createdAt)
        holder.view.textReasonDesc.text = item.cancellationRequestDesc
        // A null requestStatus throws NullPointerException before the row is drawn.
        holder.view.textStatus.text = baseActivity.getRequestStatusLabel(item.requestStatus!!)

        // Both branches set visibility because holders are recycled, so a row without a reply
        // would otherwise keep the block shown for an earlier row.
        if (item.replyAt != null) {
            holder.view.llAdminReplyOn.visibility = View.VISIBLE
            holder.view.textResponseOn.text = RelativeTimeFormatter().formatDayWithOrdinal(item.replyAt)
        } else {
            holder.view.llAdminReplyOn.visibility = View.GONE
        }
        // TextUtils.isEmpty is true for both null and "", so either value hides the reply block.
        if (!TextUtils.isEmpty(item.replyText)) {
            holder.view.llAdminReply.visibility = View.VISIBLE
            holder.view.textAdminReply.text = item.replyText
        } else {
            holder.view.llAdminReply.visibility = View.GONE
        }

    }
}
