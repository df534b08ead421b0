/*
 * Builds a fresh view from layout_marker_info each time a marker's info window opens, filled from
 * the spot object stored as the marker's tag.
 */
package com.bravolor.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.bravolor.user.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.network.model.ParkingSpotResponseData

/**
 * The map's info window for a parking-spot marker: its title and address, taken from the
 * ParkingSpotResponseData in the marker's tag, inside the map's default window frame.
 */
class MarkerInfoAdapter(private val context: Context?) : GoogleMap.InfoWindowAdapter {

    override fun getInfoWindow(marker: Marker): View? = null

    override fun getInfoContents(marker: Marker): View? {
        // Markers tagged with anything else, or with nothing, return null, and the map then shows
        // its default contents for them.
        val spot = marker.tag as? ParkingSpotResponseData ?: return null
        val view = LayoutInflater.from(context).inflate(R.layout.layout_marker_info, null)
        view.findViewById<TextView>(R.id.textTitle).text = spot.displayTitle
        view.findViewById<TextView>(R.id.textAddress).text = spot.address
        return view
    }
}
