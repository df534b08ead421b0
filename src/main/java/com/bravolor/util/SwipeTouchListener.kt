/*
 * Sits on a RecyclerView as an item touch listener, and onInterceptTouchEvent sees every gesture.
 * On down it records the row and its adapter position, on a mostly horizontal move past the touch
 * slop it claims the gesture, and on a still up it resolves a tap. Once the gesture is claimed,
 * onTouchEvent drags the foreground and on release snaps it open or shut. setSwipeActions must be
 * called for swiping to happen, since without ids the foreground and background lookups find
 * nothing.
 */
package com.bravolor.util

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup

/**
 * Swipe-to-reveal rows: swiping a row's foreground to the left uncovers the action views of its
 * background. A tap on an uncovered action view reports that view; a tap elsewhere on a closed
 * row reports a row click, unless it lands on an ignored view.
 */
class SwipeTouchListener(activity: Activity, recyclerView: RecyclerView) : RecyclerView.OnItemTouchListener {

    interface ClickListener {
        fun onSwipeClick(position: Int)
        fun onSwipeUndo(position: Int, action: Int)
    }

    interface ActionListener {
        fun onActionClick(viewId: Int, position: Int)
    }

    private val touchSlop = ViewConfiguration.get(activity).scaledTouchSlop
    private var clickListener: ClickListener? = null
    private var actionListener: ActionListener? = null
    private var ignoredViewIds = IntArray(0)
    private var foregroundId = View.NO_ID
    private var backgroundId = View.NO_ID

    /**
     * Per-gesture state: every down refills it, except startTranslation, which is taken when a
     * swipe starts.
     */
    private var downX = 0f
    private var downY = 0f
    private var moved = false
    private var swiping = false
    private var startTranslation = 0f
    private var row: View? = null
    private var position = RecyclerView.NO_POSITION
    /**
     * Unlike the fields above, this lasts across gestures: it holds the foreground left translated
     * open, or null.
     */
    private var openForeground: View? = null

    fun setClickListener(listener: ClickListener): SwipeTouchListener {
        clickListener = listener
        return this
    }

    fun setIgnoredViewIds(vararg ids: Int): SwipeTouchListener {
        ignoredViewIds = ids
        return this
    }

    fun setSwipeActions(foregroundId: Int, backgroundId: Int, listener: ActionListener): SwipeTouchListener {
        this.foregroundId = foregroundId
        this.backgroundId = backgroundId
        actionListener = listener
        return this
    }

    /**
     * Looked up in the current row on every access, so they follow whichever row the last down
     * landed on.
     */
    private val foreground get() = row?.findViewById<View>(foregroundId)
    private val background get() = row?.findViewById<View>(backgroundId)

    // How far the foreground moves: from the leftmost action view to the background's right edge.
    private fun revealWidth(bg: View): Int {
        val group = bg as? ViewGroup ?: return bg.width
        // A 300-wide background whose visible children start at 180 and 240 gives 300 - 180 = 120;
        // with no visible child, the whole width is used.
        val left = (0 until group.childCount).map { group.getChildAt(it) }
            .filter { it.visibility == View.VISIBLE }.minOfOrNull { it.left } ?: 0
        return group.width - left
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x
                downY = e.y
                moved = false
                swiping = false
                // Both are empty when the down lands between rows, which later blocks both swiping
                // and tapping.
                row = rv.findChildViewUnder(e.x, e.y)
                position = row?.let { rv.getChildAdapterPosition(it) } ?: RecyclerView.NO_POSITION
                // Touching another row closes the open one.
                if (openForeground != null && openForeground != foreground) close()
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = e.x - downX
                val dy = e.y - downY
                // Any movement past the slop, on either axis, rules out a tap for this gesture
                // even if no swipe starts.
                if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) moved = true
                // A swipe needs horizontal movement past the slop that outweighs the vertical.
                // With slop 8, dx -20 and dy 5 start one, while dx 10 and dy 30 leave the list to
                // scroll.
                if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)
                    && foreground != null && background != null && position != RecyclerView.NO_POSITION) {
                    swiping = true
                    startTranslation = foreground!!.translationX
                    // Keeps the list's parents from taking the horizontal drag; returning true
                    // then sends the rest of the gesture to onTouchEvent.
                    rv.parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
            }
            MotionEvent.ACTION_UP -> if (!moved && row != null && position != RecyclerView.NO_POSITION) return onTap(e)
        }
        return false
    }

    private fun onTap(e: MotionEvent): Boolean {
        // The event is in the list's coordinates, which are the row's parent coordinates that
        // viewAt expects.
        val tapped = viewAt(row!!, e.x, e.y)
        val fg = foreground
        if (fg != null && fg == openForeground) {
            // An open row takes no row click: an action view is reported, anything else closes it.
            val bg = background
            close()
            if (tapped != null && bg != null && tapped != bg && isInside(tapped, bg)) {
                actionListener?.onActionClick(tapped.id, position)
            }
            // Returning true takes the gesture from the row's own views, so their click handlers
            // do not also fire.
            return true
        }
        // tapped is null when no view with an id lies under the touch, and that still counts as a
        // row click.
        if (tapped == null || tapped.id !in ignoredViewIds) clickListener?.onSwipeClick(position)
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        if (!swiping) return
        val fg = foreground ?: return
        val width = revealWidth(background!!).toFloat()
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE ->
                fg.translationX = Math.max(-width, Math.min(0f, startTranslation + e.x - downX))
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                swiping = false
                // Snaps at the midpoint: with width 120, -61 opens fully and -60 closes.
                if (fg.translationX < -width / 2) {
                    fg.translationX = -width
                    openForeground = fg
                } else {
                    fg.translationX = 0f
                    if (openForeground == fg) openForeground = null
                }
            }
        }
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    private fun close() {
        openForeground?.translationX = 0f
        openForeground = null
    }

    // The deepest view with an id under (x, y), given in the coordinates of view's parent.
    private fun viewAt(view: View, x: Float, y: Float): View? {
        // Translation is added so the hit test matches where the view is drawn, such as an open
        // foreground moved left.
        val left = view.left + view.translationX
        val top = view.top + view.translationY
        if (view.visibility != View.VISIBLE || x < left || x >= left + view.width || y < top || y >= top + view.height) return null
        if (view is ViewGroup) {
            // Children are checked last first, since the last is drawn on top.
            for (i in view.childCount - 1 downTo 0) {
                viewAt(view.getChildAt(i), x - left, y - top)?.let { return it }
            }
        }
        // A hit on a view with no id yields its nearest hit ancestor that has one.
        return if (view.id != View.NO_ID) view else null
    }

    private fun isInside(view: View, ancestor: View): Boolean {
        var v: View? = view
        while (v != null) {
            if (v == ancestor) return true
            v = v.parent as? View
        }
        return false
    }
}
