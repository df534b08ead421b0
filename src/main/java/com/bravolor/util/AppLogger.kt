package com.bravolor.util

import android.util.Log

object AppLogger {
    /**
     * Clearing this silences both info and debug output.
     */
    private var enabled = true

    fun info(tag: String, string: String) {
        if (enabled) Log.i(tag, string)
    }

    fun debug(tag: String, string: String) {
        if (enabled) Log.d(tag, string)
    }
}
