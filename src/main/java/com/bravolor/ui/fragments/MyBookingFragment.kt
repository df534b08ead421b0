/*
 * Shows a two-row menu, and each row opens BookingHistoryListActivity with a list of status values
 * under "data", a title and an is_active flag. The active row sends only DateFormats.primaryCount
 * with is_active 1. The history row sends secondaryCount and tertiaryCount with is_active 0.
 */
package com.bravolor.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.bravolor.user.R
import com.bravolor.ui.base.BaseFragment
import com.bravolor.ui.activities.booking.BookingHistoryListActivity
import com.bravolor.util.DateFormats

class MyBookingFragment : BaseFragment(), View.OnClickListener {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_my_booking, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindClickListeners()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * Both rows share this fragment as their listener, and onClick tells them apart by view id.
     */
    private fun bindClickListeners() {
        view!!.findViewById<LinearLayout>(R.id.llActiveBooking)
            .setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.llHistory).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.llActiveBooking -> {
                // The list is an ArrayList so it can go into the Intent as a Serializable extra.
                // Here it holds a single value.
                val bookingStatus = ArrayList<Int>()
                bookingStatus.add(DateFormats.primaryCount)
                startActivity(
                    Intent(context, BookingHistoryListActivity::class.java)
                        .putExtra("data", bookingStatus)
                        .putExtra("title", getString(R.string.lbl_active_booking))
                        .putExtra("is_active", 1)
                )
            }
            R.id.llHistory -> {
                // History passes two values in this order, so the receiving activity gets a
                // two-element list.
                val bookingStatus = ArrayList<Int>()
                bookingStatus.add(DateFormats.secondaryCount)
                bookingStatus.add(DateFormats.tertiaryCount)
                startActivity(
                    Intent(context, BookingHistoryListActivity::class.java)
                        .putExtra("data", bookingStatus)
                        .putExtra("title", getString(R.string.lbl_history))
                        .putExtra("is_active", 0)
                )
            }
        }
    }
}
