/*
 * Holds the loading row's view and binds no data to it.
 */
package com.bravolor.ui.adapter

import android.support.v7.widget.RecyclerView
import android.view.View

internal class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)
