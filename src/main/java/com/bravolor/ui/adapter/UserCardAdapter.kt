/*
 * Lists saved payment cards, and fromScreen switches between two behaviours. In "view_card" mode,
 * the radio mark follows each card's isDefault flag, the delete icon is shown and tapping a row
 * goes to callback.onItemSelected. In any other mode, the radio mark follows selectedPosition,
 * delete is hidden and a tap moves the selection inside the adapter.
 */
package com.bravolor.ui.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bravolor.data.callback.ItemActionListener
import com.bravolor.user.R
import com.bravolor.util.CardUtils
import com.network.model.UserCardResponseData
import kotlinx.android.synthetic.main.item_payment_card_list.view.*

class UserCardAdapter(val fromScreen: String, val callback: ItemActionListener<UserCardResponseData>, val itemList: ArrayList<UserCardResponseData>) : RecyclerView.Adapter<ItemHolder>() {
    // Starts at 1, so outside "view_card" the second card is checked until the user taps another,
    // and with fewer than two cards no card is checked.
    var selectedPosition = 1

    override fun getItemCount() = itemList.size

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ItemHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_payment_card_list, parent, false)
        return ItemHolder(view)
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val item = itemList.get(position)
        // The brand is parsed once and reused for both the masked number and the brand icon.
        val cardType = CardUtils.parseCardType(item.cardBrand)
        holder.view.textCardEnding.text = CardUtils.maskCardNumber(item.cardNo, cardType)
        holder.view.imgCardType.setImageResource(cardType.iconResId)

        if (fromScreen == "view_card") {
            // Only isDefault == 1 shows as checked; 0, null or any other value shows unchecked.
            if (item.isDefault != 1) {
                holder.view.imgSelected.setImageResource(R.drawable.radio_black_unchecked)
            } else {
                holder.view.imgSelected.setImageResource(R.drawable.radio_black_checked)
            }
            holder.view.imgDelete.visibility = View.VISIBLE
        } else {
            if (selectedPosition == position) {
                holder.view.imgSelected.setImageResource(R.drawable.radio_black_checked)
            } else {
                holder.view.imgSelected.setImageResource(R.drawable.radio_black_unchecked)
            }
            holder.view.imgDelete.visibility = View.GONE
        }
        // A null or empty holder name hides the name view, so recycled rows do not show an earlier
        // card's name.
        if (!item.cardHolderName.isNullOrEmpty()) {
            holder.view.textCardHolderName.visibility = View.VISIBLE
            holder.view.textCardHolderName.text = item.cardHolderName
        } else {
            holder.view.textCardHolderName.visibility = View.GONE
        }
        // The listener is set in every mode, but outside "view_card" the icon is GONE and cannot
        // be tapped.
        holder.view.imgDelete.setOnClickListener {
            callback.onItemClick(it, position)
        }
        holder.itemView.setOnClickListener {
            if (fromScreen == "view_card") {
                callback.onItemSelected(position)
            } else {
                selectedPosition = position
                // Every row is rebound so the previously checked row clears. For example, with
                // selectedPosition 1, tapping row 3 sets it to 3 and only row 3 redraws as
                // checked.
                notifyDataSetChanged()
            }
        }
    }
}
