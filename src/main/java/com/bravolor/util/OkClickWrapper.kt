/*
 * Forwards an Ok-button tap, with its dialog and button id, unchanged to the wrapped listener.
 */
package com.bravolor.util

import android.content.DialogInterface

internal class OkClickWrapper(private val listener: DialogInterface.OnClickListener) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        listener.onClick(dialog, which)
    }
}
