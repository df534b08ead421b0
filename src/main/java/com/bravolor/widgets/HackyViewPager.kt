/*
 * Only interception is guarded. When the exception is swallowed, false leaves that touch with the
 * child views, and the pager's own onTouchEvent is unchanged.
 */
package com.bravolor.widgets

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * A ViewPager for zoomable pages: a pinch can end with a pointer index the pager no longer
 * knows, which throws IllegalArgumentException; that touch is then not intercepted.
 */
class HackyViewPager(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean = try {
        super.onInterceptTouchEvent(ev)
    } catch (e: IllegalArgumentException) {
        false
    }
}
