/*
 * Shows payment records handed in through the launching intent as a parcelable list under "data",
 * with no network loading. onCreate stores that list, then setupToolbar sets the title and builds
 * the adapter over it.
 */
package com.bravolor.ui.activities.booking

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import com.bravolor.data.callback.OnPositionChangeListener
import com.bravolor.ui.adapter.PaymentHistoryAdapter
import com.bravolor.ui.base.BaseActivity
import com.bravolor.user.R
import com.network.model.UserBookingPaymentResponseData
import kotlinx.android.synthetic.main.activity_payment_history.*

class PaymentHistoryActivity : BaseActivity(), OnPositionChangeListener {
    lateinit var adapter: PaymentHistoryAdapter
    lateinit var items: ArrayList<UserBookingPaymentResponseData>

    /**
     * for recyclerview adapter
     */
    private var selectedPosition = -1

    /**
     * setup toolbar
     */
    private fun setupToolbar() {
        setUpToolbar(getString(R.string.lbl_payment_history))
        setupRecyclerView()
    }

    /**
     * setup recycler view adapter
     */
    private fun setupRecyclerView() {
        // fall back to an empty list when no data was passed
        if (!::items.isInitialized) {
            // Covers an intent without extras, where onCreate never assigns items.
            items = ArrayList()
        }
        // Passes -1 as the selected position, along with the same list reference.
        adapter = PaymentHistoryAdapter(selectedPosition, this, items)
        rvHistory.layoutManager = LinearLayoutManager(this)
        rvHistory.adapter = adapter
    }

    override fun onPositionChanged(position: Int) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_history)
        val extras = intent.extras
        if (extras != null) {
            // Must be assigned before setupToolbar, which builds the adapter from items.
            items = extras.getParcelableArrayList("data")
        }
        setupToolbar()
    }
}
