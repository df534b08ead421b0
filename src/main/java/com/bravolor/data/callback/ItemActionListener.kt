/*
 * Receives item clicks, with the clicked view, and item selections by position.
 */
package com.bravolor.data.callback

import android.view.View

interface ItemActionListener<in E> {
    fun onItemClick(view: View, position: Int)

    fun onItemSelected(position: Int)
}
