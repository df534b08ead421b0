/*
 * Wraps an inflated row view so the adapters can reach its child views through view.
 */
package com.bravolor.ui.adapter

import android.support.v7.widget.RecyclerView
import android.view.View

class ItemHolder(val view: View) : RecyclerView.ViewHolder(view)
