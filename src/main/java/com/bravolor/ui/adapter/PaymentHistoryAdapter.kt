/*
 * Binds booking payments into rows that show the payment method, transaction id, date, booked
 * duration and cost. The hosting activity must be a BaseActivity, because it supplies the duration
 * unit words and their plural forms. A booking extension is marked by a non-null
 * userBookingExtendId, which switches the row's heading and duration label.
 */
package com.bravolor.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bravolor.data.callback.OnPositionChangeListener
import com.bravolor.ui.base.BaseActivity
import com.bravolor.user.R
import com.bravolor.util.DateFormats
import com.bravolor.util.RelativeTimeFormatter
import com.network.model.UserBookingPaymentResponseData
import kotlinx.android.synthetic.main.item_payment_history_list.view.*

class PaymentHistoryAdapter(private val listType: Int,
                            private val callback: OnPositionChangeListener,
                            private val itemList: ArrayList<UserBookingPaymentResponseData>) : RecyclerView.Adapter<ItemHolder>() {

    // paymentType 0 is cash, 1 is credit card; isPaidByAdmin 0 means the user paid
    private fun paymentTypeLabel(context: Context, paymentType: Int?, isPaidByAdmin: Int?): CharSequence {
        // Cash wins whatever isPaidByAdmin holds. For example, type 1 with admin flag 0 gives the
        // credit card label. Type 2 or null with flag 0 gives the PayPal label. Any non-cash type
        // with flag 1 or null gives the admin label.
        val resId = when {
            paymentType == 0 -> R.string.lbl_payment_type_cash
            isPaidByAdmin == 0 -> {
                when (paymentType) {
                    1 -> R.string.lbl_payment_type_credit_card
                    else -> R.string.lbl_payment_type_paypal
                }
            }
            else -> R.string.lbl_payment_by_admin
        }
        return context.getString(resId)
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): ItemHolder =
            ItemHolder(LayoutInflater.from(group.context).inflate(R.layout.item_payment_history_list, group, false))

    override fun getItemCount(): Int = itemList.size

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val data = itemList[position]
        // This cast throws if the row's context is not a BaseActivity.
        val activity = holder.view.context as BaseActivity
        holder.view.textPaymentType.text = paymentTypeLabel(holder.itemView.context, data.paymentType, data.isPaidByAdmin)

        // A null paymentType also counts as non-cash here, so the transaction id is shown for it.
        if (data.paymentType != 0) {
            holder.view.llPaymentInfo.visibility = View.VISIBLE
            holder.view.textPaymentInfo.text = data.transactionId
        } else {
            holder.view.llPaymentInfo.visibility = View.GONE
        }
        holder.view.textPaymentDate.text = RelativeTimeFormatter().formatDayWithOrdinal(data.paymentDatetime)

        // Holds the unit word for parkingUnitType, which pluralize adjusts to the amount.
        val parkingUnitTypeName = activity.getDurationText(data.parkingUnitType)

        // parkingForTime must be non-null or this throws. The text is the formatted number, a
        // space, then the unit word from pluralize.
        holder.view.textExtendedDuration.text = StringBuilder().append(DateFormats.decimalFormat.format(data.parkingForTime!!))
                .append(" ").append(activity.pluralize(data.parkingForTime!!, parkingUnitTypeName)).toString()

        // totalPayAmount must be non-null. The cost reads as '$' followed by the
        // fixedDecimalFormat output.
        holder.view.textTotalCost.text = StringBuilder().append('$').append(DateFormats.fixedDecimalFormat
                .format(data.totalPayAmount!!)).toString()


        // Extension payments show the extended-information heading and the extended-duration
        // label, while plain bookings hide the heading.
        if (data.userBookingExtendId != null) {
            holder.view.textTitleExtendedInformation.visibility = View.VISIBLE
            holder.view.textDurationLabel.text = holder.view.context.getString(R.string.lbl_extended_duration)
        } else {
            holder.view.textTitleExtendedInformation.visibility = View.GONE
            holder.view.textDurationLabel.text = RelativeTimeFormatter().formatDayWithOrdinal(data.paymentDatetime)

            holder.view.textDurationLabel.text = holder.view.context.getString(R.string.lbl_duration)
        }
    }
}
