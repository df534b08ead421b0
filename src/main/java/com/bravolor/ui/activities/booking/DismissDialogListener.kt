/*
 * Click listener that dismisses its dialog, whichever view was clicked.
 */
package com.bravolor.ui.activities.booking

import android.app.Dialog
import android.view.View

internal class DismissDialogListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
