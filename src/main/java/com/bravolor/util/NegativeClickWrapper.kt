/*
 * Forwards a negative-button tap, with its dialog and button id, unchanged to the wrapped
 * listener.
 */
package com.bravolor.util

import android.content.DialogInterface

internal class NegativeClickWrapper(private val listener: DialogInterface.OnClickListener) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        listener.onClick(dialog, which)
    }
}
