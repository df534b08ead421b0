/*
 * Stateless dialog button listener that only dismisses the dialog it was clicked in, whatever
 * button was pressed.
 */
package com.bravolor.ui.activities.vehicle

import android.content.DialogInterface

object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
