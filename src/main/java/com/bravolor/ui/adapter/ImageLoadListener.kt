/*
 * Hides an image item's progress spinner once a Glide load ends, on success or failure, and on
 * failure shows a placeholder spot image in the given ImageView. The spinner is found by the id
 * pbProgress inside the passed view, so that view must contain it.
 */
package com.bravolor.ui.adapter

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.bravolor.user.R
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class ImageLoadListener(private val view: View, private val imageView: ImageView) : RequestListener<Drawable> {
    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        view.findViewById<ProgressBar>(R.id.pbProgress).visibility = View.GONE
        // Returning false leaves Glide's own handling of the target in place, so the loaded image
        // is still shown.
        return false
    }

    override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
        view.findViewById<ProgressBar>(R.id.pbProgress).visibility = View.GONE
        imageView.setImageResource(R.drawable.ic_place_holder_spot)
        return false
    }
}
