/*
 * Single callback that reports a new position as an integer.
 */
package com.bravolor.data.callback

interface OnPositionChangeListener {
    fun onPositionChanged(pos: Int)
}
