/*
 * The host is fetched again on every call, so the helpers reach the current activity. prefs and
 * getPreferenceObject force it with !! and throw when the fragment is detached, while the other
 * helpers then do nothing.
 */
package com.bravolor.ui.base

import android.content.Context
import android.content.SharedPreferences
import android.support.v4.app.Fragment
import android.view.View

/**
 * Base of the home screen's fragments. Every helper hands on to the hosting BaseActivity.
 */
open class BaseFragment : Fragment() {

    // Null once the fragment is detached; the message and progress helpers then do nothing.
    private val baseActivity: BaseActivity?
        get() = activity as BaseActivity?

    // The fragment's view; only valid between onCreateView and onDestroyView.
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    val prefs: SharedPreferences
        get() = baseActivity!!.prefs

    fun <T> getPreferenceObject(key: String, cls: Class<T>): T = baseActivity!!.getObjectPref(key, cls)

    fun showProgress(context: Context?, message: String = "") {
        // A null context falls back to the host activity itself.
        baseActivity?.showProgress(context ?: baseActivity!!, message)
    }

    fun dismissProgressDialog() {
        baseActivity?.dismissProgressDialog()
    }

    fun showSnackbar(message: String?) {
        baseActivity?.showSnackbar(message)
    }

    fun showToast(message: String?) {
        baseActivity?.showToast(message)
    }

    fun handleError(code: Int?, message: String?) {
        // The activity's handleError runs, so any override of it in the host applies here too.
        baseActivity?.handleError(code, message)
    }
}
