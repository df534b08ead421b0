/*
 * Hides a vehicle row's loading spinner when its Glide image request ends, whether it succeeds or
 * fails. On failure it also puts the vehicle placeholder into the row.
 */
package com.bravolor.ui.adapter

import android.graphics.drawable.Drawable
import android.view.View
import com.bravolor.user.R
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import kotlinx.android.synthetic.main.item_select_vehicle.view.*

class VehicleImageListener(private val holder: ItemHolder) : RequestListener<Drawable> {
    override fun onResourceReady(resource: Drawable, model: Any,
                                 target: Target<Drawable>,
                                 dataSource: DataSource,
                                 isFirstResource: Boolean): Boolean {
        holder.view.pbProgress.visibility = View.GONE
        // Returning false lets Glide go on and set the image into the target.
        return false
    }

    override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
        holder.view.pbProgress.visibility = View.GONE
        // Falls back to the same placeholder the adapter uses for rows with no image.
        holder.view.imgVehicle.setImageResource(R.drawable.ic_place_holder_vehicle)
        // Returning false leaves Glide's own failure handling to run as well.
        return false
    }
}
