/*
 * Shows a paged list of the user's bookings, filtered by the status ids and active flag passed in
 * the launching intent. onCreate reads those extras, then setupToolbar chains into
 * setupRecyclerView. That method shares one items list between the adapter and an
 * EndlessScrollHelper, whose onLoadMore callback drives fetchBookings. Each response is appended
 * to the list, and the helper is then told to continue or retry. Tapping a row opens the booking's
 * detail screen, and EventBus BookingEvent DATA_CHANGED posts replace the matching row in place.
 */
package com.bravolor.ui.activities.booking

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import com.bravolor.pagination.EndlessScrollHelper
import com.bravolor.data.callback.OnPositionChangeListener
import com.bravolor.events.BookingEvent
import com.bravolor.events.EventType
import com.bravolor.ui.adapter.BookingHistoryAdapter
import com.bravolor.ui.base.BaseActivity
import com.bravolor.user.R
import com.bravolor.util.ApiConfig
import com.bravolor.util.AppUtils
import com.network.ApiClient
import com.network.api.BookingApi
import com.network.model.UserBookingPaginationResponse
import com.network.model.UserBookingResponseData
import kotlinx.android.synthetic.main.activity_history.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BookingHistoryListActivity : BaseActivity(), OnPositionChangeListener {
    /**
     * Toolbar title from the "title" extra; stays empty when the intent has no extras.
     */
    private var title: String = ""
    /**
     * Status ids from the "data" extra, sent with every list request and handed to the adapter; it
     * is only assigned when extras exist, yet setupRecyclerView reads it, so the intent must carry
     * extras.
     */
    lateinit var bookingStatus: ArrayList<Int>
    /**
     * Value of "is_active", passed both as the request filter and as the adapter's selected
     * position.
     */
    private var isActive: Int = 0
    lateinit var adapter: BookingHistoryAdapter
    /**
     * The single list shared by the adapter and loadMore; every element must be a
     * UserBookingResponseData, since updateBooking and onPositionChanged cast to it.
     */
    lateinit var items: ArrayList<Any>

    lateinit var loadMore: EndlessScrollHelper

    /**
     * update booking in list
     */
    private fun updateBooking(data: UserBookingResponseData) {
        // Linear search by userBookingId, ignoring the event when no row matches; with ids [5, 8,
        // 9] an update for 8 gives index 1, so row 1 is replaced.
        val bookingIndex = items.indices.firstOrNull {
            (items[it] as UserBookingResponseData).userBookingId == data.userBookingId
        } ?: return

        items[bookingIndex] = data
        adapter.notifyDataSetChanged()
    }

    /**
     * setup toolbar
     */
    private fun setupToolbar() {
        // Runs after onCreate has set the content view and read the extras, because
        // setupRecyclerView uses rvHistory and bookingStatus.
        setUpToolbar(title)
        setupRecyclerView()
    }

    // setup recyclerview
    private fun setupRecyclerView() {
        //init recycler view
        items = ArrayList()
        // The adapter holds the same list reference, so the in-place addAll and replacement show
        // after notifyDataSetChanged without rebuilding the adapter.
        adapter = BookingHistoryAdapter(this, items)
        adapter.selectedIds = bookingStatus
        adapter.selectedPosition = isActive
        rvHistory.layoutManager = LinearLayoutManager(this)
        rvHistory.adapter = adapter

        loadMore = EndlessScrollHelper(rvHistory, items)
        loadMore.setOnLoadMoreListener(object : EndlessScrollHelper.OnLoadMoreListener {
            override fun onLoadNextPage() {

            }

            override fun onLoadMore(page: Int) {
                fetchBookings()
            }

        })

        // Starts the first load through the listener above, which calls fetchBookings.
        loadMore.notifyLoadMore()
    }

    private fun fetchBookings() {
        // When offline, no request is made and loadMore is neither advanced nor retried.
        if (!AppUtils.isInternetConnected(this, true))
            return

        showProgress(this, "")
        val api = ApiClient().createService(BookingApi::class.java)
        // The page number is read from loadMore.currentPage, so the helper owns the paging state
        // between calls.
        val call = api.listBookings(ApiConfig.nonce, ApiConfig.timestamp,
                ApiConfig.token, prefs.getString("auth_key", "") as String,
                bookingStatus, isActive, null, loadMore.currentPage)
        call.enqueue(object : Callback<UserBookingPaginationResponse?> {
            override fun onResponse(call: Call<UserBookingPaginationResponse?>?, response: Response<UserBookingPaginationResponse?>?) {
                // Returns before touching any views when the activity is finishing.
                if (isFinishing)
                    return

                dismissProgressDialog()
                if (response!!.isSuccessful) {
                    val res = response.body()
                    // Only a body with responseCode 200 counts as success; an HTTP success
                    // carrying another code goes to handleError.
                    if (res != null && res.responseCode == 200) {
                        val resData = res.responseData!!
                        // Total count and page size are given to the helper before the new page is
                        // appended.
                        loadMore.updateTotalPages(resData.totalCount!!, resData.pageSize!!)
                        res.responseData?.data?.let { items.addAll(it) }
                        adapter.notifyDataSetChanged()
                        // The helper moves on only after a page is appended; every failure path
                        // calls retryLoad instead.
                        loadMore.loadNextPage()
                    } else {
                        handleError(res?.responseCode, res?.responseMessage)
                        loadMore.retryLoad()
                    }
                } else {
                    loadMore.retryLoad()
                }
                // Runs on every response path, so tvNoData tracks whether items is empty.
                AppUtils.updateEmptyView(items, tvNoData)
            }

            override fun onFailure(call: Call<UserBookingPaginationResponse?>?, t: Throwable?) {
                Log.e("Error", "onFailure" + t?.message)
                dismissProgressDialog()
                if (isFinishing)
                    return

                showSnackbar("Something went wrong!!!")
                AppUtils.updateEmptyView(items, tvNoData)
                loadMore.retryLoad()
            }
        })
    }

    override fun onPositionChanged(position: Int) {
        // Only the booking id is passed, under "data_id".
        startActivity(Intent(this, BookingHistoryDetailsActivity::class.java)
                .putExtra("data_id", (items[position] as UserBookingResponseData).userBookingId))
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        val extras = intent.extras
        if (extras != null) {
            title = extras.getString("title")
            isActive = extras.getInt("is_active")
            bookingStatus = extras.getIntegerArrayList("data")
        }
        // Registered here and unregistered in onDestroy, so the bus stops delivering to this
        // activity once it is destroyed.
        EventBus.getDefault().register(this)
        setupToolbar()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BookingEvent) {
        val data = event.data
        // Other event types and events without a bundle are ignored; the bundle's "data"
        // parcelable must be a UserBookingResponseData.
        if (event.type == EventType.DATA_CHANGED && data != null) {
            updateBooking(data.getParcelable<Parcelable>("data") as UserBookingResponseData)
        }

    }
}
