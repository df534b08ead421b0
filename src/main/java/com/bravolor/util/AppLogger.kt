/*
 * Forwards info and debug messages to Android's Log only while the private enabled flag is true.
 */
package com.bravolor.util

import android.util.Log

object AppLogger {
    private var enabled = true

    fun info(tag: String, message: String) {
        if (enabled) Log.i(tag, message)
    }

    fun debug(tag: String, message: String) {
        if (enabled) Log.d(tag, message)
    }
}
