/*
 * Lists a user's vehicles, either for picking one or for managing them. In "my_vehicle" and
 * "signup" modes, each row shows an options button whose popup offers edit and delete. In every
 * other mode, a check icon marks the row at selectedPosition. Clicking a row moves the selection,
 * redraws the list and notifies the callback.
 */
package com.bravolor.ui.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bravolor.data.callback.ItemActionListener
import com.bravolor.user.R
import com.bumptech.glide.Glide
import com.network.model.VehicleResponseData
import kotlinx.android.synthetic.main.item_select_vehicle.view.*
import kotlinx.android.synthetic.main.layout_popup_menu.view.*

class VehicleAdapter(val callback: ItemActionListener<VehicleResponseData>,
                     private val itemList: ArrayList<VehicleResponseData>) : RecyclerView.Adapter<ItemHolder>() {

    // Starts at 0, so in selection mode the first vehicle is checked until another row is clicked.
    var selectedPosition: Int = 0
    var mode: String = ""

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): ItemHolder =
            ItemHolder(LayoutInflater.from(group.context).inflate(R.layout.item_select_vehicle, group, false))

    override fun getItemCount(): Int = itemList.size

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val data = itemList[position]
        // The image URL is the base URL and the front-image name joined together, so both must be
        // non-empty.
        if (!(TextUtils.isEmpty(data.vehicleImageUrl)) && !TextUtils.isEmpty(data.vehicleFrontImage)) {
            // The spinner stays visible until VehicleImageListener hides it when the load ends.
            holder.view.pbProgress.visibility = View.VISIBLE
            Glide.with(holder.view.imgVehicle)
                    .load(data.vehicleImageUrl + data.vehicleFrontImage)
                    .listener(VehicleImageListener(holder))
                    .into(holder.view.imgVehicle)
        } else {
            holder.view.pbProgress.visibility = View.GONE
            // Clearing cancels any load still aimed at this recycled view, so an earlier vehicle's
            // image cannot land on this row.
            Glide.with(holder.view.imgVehicle).clear(holder.view.imgVehicle)
            holder.view.imgVehicle.setImageResource(R.drawable.ic_place_holder_vehicle)
        }

        if (mode == "my_vehicle" || mode == "signup") {
            holder.view.imgSelected.visibility = View.GONE
            holder.view.imgOptionMenu.visibility = View.VISIBLE
            holder.view.imgOptionMenu.setOnClickListener { view -> showOptionsMenu(view, position) }
        } else {
            holder.view.imgOptionMenu.visibility = View.GONE
            holder.view.imgSelected.setImageResource(if (position == selectedPosition) R.drawable.cb_black_checked
            else R.drawable.cb_black_unchecked)
        }

        // Every row is rebound, so the old row's check mark clears and the new one appears.
        holder.itemView.setOnClickListener {
            selectedPosition = position
            notifyDataSetChanged()
            callback.onItemSelected(position = position)
        }

        holder.view.textCarNumber.text = data.plateNumber
        holder.view.textVehicleType.text = data.vehicleTypeName
        // The extra padding shows only under the last row.
        holder.view.llPadding.visibility = if (position != itemList.size - 1) View.GONE else View.VISIBLE
    }

    // Both menu entries send the tapped view to onItemClick, so the listener tells edit from
    // delete by that view.
    fun showOptionsMenu(view: View, position: Int) {
        val popup = android.widget.PopupWindow(view.context)
        popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val inflater = view.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.layout_popup_menu, null)

        layout.textEditVehicle.setOnClickListener { v ->
            callback.onItemClick(v, position = position)
            popup.dismiss()
        }
        layout.textDeleteVehicle.setOnClickListener { v ->
            callback.onItemClick(v, position = position)
            popup.dismiss()
        }

        popup.isFocusable = true
        popup.width = ViewGroup.LayoutParams.WRAP_CONTENT
        popup.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popup.contentView = layout
        // Drops the popup below the options button, moved 40 pixels right and 10 pixels down.
        popup.showAsDropDown(view, 40, 10)
    }
}
