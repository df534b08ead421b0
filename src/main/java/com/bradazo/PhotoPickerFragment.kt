/*
 * Builds its view from a PhotoPickerDialog's settings and sends each choice to a
 * PickerActionListener. The caller makes it with create() and hands over the dialog and the
 * listener through the two setters before the view is built. onCreateView copies cancelability,
 * the title and the three rows from the dialog, and bind gives every row the same
 * dismiss-then-notify click.
 */
package com.bradazo

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * The bottom sheet that PhotoPickerDialog.show() opens: a title and the camera, gallery and
 * remove choices, with the labels and icons of the dialog. A choice closes the sheet and reaches
 * the action callback.
 */
class PhotoPickerFragment : BottomSheetDialogFragment() {

    private var callback: PhotoPickerDialog.PickerActionListener? = null
    private var pickerDialog: PhotoPickerDialog? = null

    companion object {
        fun create() = PhotoPickerFragment()
    }

    fun setActionCallBack(callback: PhotoPickerDialog.PickerActionListener) {
        this.callback = callback
    }

    fun setPickerDialog(pickerDialog: PhotoPickerDialog) {
        this.pickerDialog = pickerDialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_photo_picker, container, false)
        // With no dialog set, the bare layout comes back with no labels, icons or click handlers.
        // Both fields are plain members, so a copy the system rebuilds also lands here.
        val picker = pickerDialog ?: return view
        isCancelable = picker.isCancelable
        view.findViewById<TextView>(R.id.txtTitle).apply {
            text = picker.titlePickerLabel
            // The title's icon sits above its text, while bind puts each row's icon on the left.
            setCompoundDrawablesWithIntrinsicBounds(0, picker.bottomSheetIcon, 0, 0)
        }
        bind(view.findViewById(R.id.txtCamera), picker.cameraLabel, picker.cameraIcon) { it.onCamera() }
        bind(view.findViewById(R.id.txtGallary), picker.galleryLabel, picker.galleryIcon) { it.onGallery() }
        bind(view.findViewById(R.id.txtRemove), picker.removeLabel, picker.removeIcon) { it.onRemove() }
        return view
    }

    private fun bind(textView: TextView, label: String?, icon: Int, action: (PhotoPickerDialog.PickerActionListener) -> Unit) {
        textView.text = label
        textView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
        textView.setOnClickListener {
            dismiss()
            // The listener is read at tap time; with none set, a tap only closes the sheet.
            callback?.let(action)
        }
    }
}
