/*
 * Shared button listener that only dismisses the dialog it belongs to.
 */
package com.bravolor.util

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
