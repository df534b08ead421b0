/*
 * Holds the labels, icons and cancel flag for a photo picker built through the nested Builder,
 * then shows it as a PhotoPickerFragment. The Builder fills every label from default string
 * resources and every icon from default drawables, and only the cancel flag can be changed before
 * build() copies the values into this object. show() stores the listener and hands both the
 * listener and this object to the fragment. A tap routed to clickListener closes the held
 * AlertDialog, if there is one, and calls the listener method that matches the tapped view's id.
 */
package com.bradazo

import android.content.Context
import android.support.v4.app.FragmentManager
import android.support.v7.app.AlertDialog
import android.view.View

class PhotoPickerDialog {
    var callback: PickerActionListener? = null
        private set
    val cameraLabel: String?
    private val cancelLabel: String?
    private val context: Context?
    val galleryLabel: String?
    private val cancelable: Boolean
    private var dialog: AlertDialog? = null
    val removeLabel: String?
    val titlePickerLabel: String?
    val cameraIcon: Int
    val galleryIcon: Int
    val removeIcon: Int
    /**
     * Dismisses first, then dispatches: txtCamera goes to onCamera, txtGallary to onGallery and
     * txtRemove to onRemove. Any other id only dismisses, and no listener method runs while no
     * callback is stored.
     */
    private val clickListener = View.OnClickListener { view ->
        if (dialog != null) {
            dialog!!.dismiss()
        }
        if (view.id == R.id.txtCamera) {
            if (callback != null) callback!!.onCamera()
        } else if (view.id == R.id.txtGallary) {
            if (callback != null) callback!!.onGallery()
        } else if (view.id == R.id.txtRemove) {
            if (callback != null) callback!!.onRemove()
        }
    }
    val bottomSheetIcon: Int

    val isCancelable: Boolean
        get() = cancelable

    constructor(mBuilder: Builder) {
        cancelable = mBuilder.isCancelable
        context = mBuilder.context
        cameraLabel = mBuilder.cameraLabel
        galleryLabel = mBuilder.galleryLabel
        removeLabel = mBuilder.removeLabel
        titlePickerLabel = mBuilder.titlePickerLabel
        cancelLabel = mBuilder.cancelLabel
        cameraIcon = mBuilder.cameraIcon
        galleryIcon = mBuilder.galleryIcon
        removeIcon = mBuilder.removeIcon
        bottomSheetIcon = mBuilder.bottomSheetIcon

    }

    /**
     * The callback is stored here so clickListener can reach it; before the first show() it is
     * null and taps call nothing. The fragment is shown under the tag "SHOW".
     */
    fun show(manager: FragmentManager, actionCallBack: PickerActionListener) {
        this.callback = actionCallBack
        val photoPickerDialog = PhotoPickerFragment.create()
        photoPickerDialog.setActionCallBack(actionCallBack)
        photoPickerDialog.setPickerDialog(this)
        photoPickerDialog.show(manager, "SHOW")
    }

    class Builder {
        private var cancelable: Boolean = false
        val context: Context?
        val cameraLabel: String?
        val galleryLabel: String?
        val removeLabel: String?
        val titlePickerLabel: String?
        val cameraIcon: Int
        val galleryIcon: Int
        val removeIcon: Int
        val bottomSheetIcon: Int
        val cancelLabel: String?
        val isCancelable: Boolean
            get() = cancelable

        constructor(mContext: Context) {
            this.context = mContext
            cameraIcon = R.drawable.ic_photo_camera
            galleryIcon = R.drawable.ic_photo_library
            removeIcon = R.drawable.ic_delete_avatar
            bottomSheetIcon = R.drawable.bg_bottom_sheet_icon
            cameraLabel = mContext.resources.getString(R.string.default_lbl_camera)
            galleryLabel = mContext.resources.getString(R.string.default_lbl_gallery)
            removeLabel = mContext.resources.getString(R.string.default_lbl_remove)
            titlePickerLabel = mContext.resources.getString(R.string.default_lbl_picker_title)
            cancelLabel = mContext.resources.getString(R.string.default_lbl_alert_cancel)
        }

        /**
         * Returns the same Builder so calls can be chained before build(); cancelable stays false
         * unless it is set here.
         */
        fun setCancelable(cancelable: Boolean): Builder {
            this.cancelable = cancelable
            return this
        }

        fun build(): PhotoPickerDialog {
            return PhotoPickerDialog(this)
        }
    }

    /**
     * Only onGallery and onRemove must be implemented; onCamera defaults to doing nothing.
     */
    interface PickerActionListener {
        fun onCamera() {}
        fun onGallery()
        fun onRemove()
    }
}
