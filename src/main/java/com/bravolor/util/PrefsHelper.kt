/*
 * Stores and reads single values in the private "AppPref" preferences file. putValue chooses the
 * typed editor call from the value's runtime type and saves with apply; getValue returns the raw
 * stored entry or the default, cast unchecked to the caller's type.
 */
package com.bravolor.util

import android.content.Context
import android.content.SharedPreferences

object PrefsHelper {

    fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences("AppPref", Context.MODE_PRIVATE)
    }

    fun SharedPreferences.putValue(key: String, value: Any?) {
        val editor: SharedPreferences.Editor
        when (value) {
            is String, null -> {
                editor = edit()
                editor.putString(key, value as? String)
            }
            is Int -> {
                editor = edit()
                editor.putInt(key, value)
            }
            is Boolean -> {
                editor = edit()
                editor.putBoolean(key, value)
            }
            is Float -> {
                editor = edit()
                editor.putFloat(key, value)
            }
            is Long -> {
                editor = edit()
                editor.putLong(key, value)
            }
            else -> throw UnsupportedOperationException("Not yet implemented")
        }
        editor.apply()
    }

    /**
     * The extension's receiver compiles to a first parameter, giving both functions the same JVM
     * signature, so one is renamed.
     */
    @JvmName("putValueTo")
    fun putValue(prefs: SharedPreferences, key: String, value: Any?) = prefs.putValue(key, value)

    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(prefs: SharedPreferences, key: String, defaultValue: T?): T? = (prefs.all[key] ?: defaultValue) as T?
}
