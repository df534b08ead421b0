/*
 * Shows the user's notifications in a paged RecyclerView and lets them open one, mark it as read,
 * delete one, or clear them all. A single ArrayList is shared by the adapter, the endless-scroll
 * helper and every network callback, so each change to it is followed by notifyDataSetChanged and
 * a refresh of the empty view. setupViews must run after setContentView: it builds that list,
 * wires paging to fetchNotifications, and routes taps and swipes to openNotification and
 * deleteNotification. Each request carries the nonce, timestamp and token from ApiConfig plus the
 * stored auth_key. Each response callback returns early once the activity is finishing.
 */
package com.bravolor.ui.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.bravolor.pagination.EndlessScrollHelper
import com.bravolor.data.callback.ItemActionListener
import com.bravolor.ui.adapter.NotificationAdapter
import com.bravolor.ui.base.BaseActivity
import com.bravolor.ui.activities.booking.BookingHistoryDetailsActivity
import com.bravolor.user.R
import com.bravolor.util.ApiConfig
import com.bravolor.util.AppUtils
import com.bravolor.util.SwipeTouchListener
import com.network.ApiClient
import com.network.api.NotificationApi
import com.network.model.ContactResponse
import com.network.model.UserNotificationPaginationResponse
import com.network.model.UserNotificationResponseData
import kotlinx.android.synthetic.main.activity_notifications.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Receives row selections from NotificationAdapter through ItemActionListener; only onItemSelected
 * acts, and onItemClick does nothing.
 */
class NotificationsActivity : BaseActivity(), ItemActionListener<UserNotificationResponseData> {

    private val tag = NotificationsActivity::class.java.simpleName
    lateinit var adapter: NotificationAdapter
    /**
     * Typed as Any, so every read casts the entry to UserNotificationResponseData. The same
     * instance is handed to the adapter and to EndlessScrollHelper, so it must not be reassigned
     * after setupViews.
     */
    lateinit var items: ArrayList<Any>
    lateinit var loadMore: EndlessScrollHelper
    lateinit var touchListener: SwipeTouchListener

    override fun onItemClick(view: View, position: Int) {
    }

    override fun onItemSelected(position: Int) {
        openNotification(position)
    }

    // Types 1 and 4 are only marked as read; types 2 and 3 open the booking details.
    private fun openNotification(position: Int) {
        // position must be a valid index into items, because an out-of-range value throws here.
        val item = items[position] as UserNotificationResponseData
        when (item.notificationType) {
            1 -> {
                // Checking isRead means a second tap on an item that is already read sends no
                // request. The flag is set and redrawn before the server answers, and markAsRead
                // leaves it set even if the request fails.
                if (item.isRead == 0) {
                    item.isRead = 1
                    adapter.notifyDataSetChanged()
                    markAsRead(position)
                }
            }

            4 -> {
                if (item.isRead == 0) {
                    item.isRead = 1
                    adapter.notifyDataSetChanged()
                    markAsRead(position)
                }
            }

            2, 3 -> {
                // Here the flag is changed only locally and markAsRead is not called; the booking
                // screen receives the notification id as the "iUserNotificationId" extra.
                item.isRead = 1
                adapter.notifyDataSetChanged()
                val bundle = Bundle().apply {
                    // Both entryId and userNotificationId must be non-null, since !! throws
                    // otherwise.
                    putInt("data_id", item.entryId!!)
                    putInt("iUserNotificationId", item.userNotificationId!!)
                }
                startActivity(Intent(this, BookingHistoryDetailsActivity::class.java).putExtras(bundle))
            }
        }
    }

    private fun markAsRead(position: Int) {
        // With no connection the method returns before anything is sent.
        if (!AppUtils.isInternetConnected(this, true)) return

        val api = ApiClient().createService(NotificationApi::class.java)
        val item = items[position] as UserNotificationResponseData
        val authKey = prefs.getString("auth_key", "") as String

        api.markNotificationsRead(
            ApiConfig.nonce,
            ApiConfig.timestamp,
            ApiConfig.token,
            authKey, item.userNotificationId.toString()
        ).enqueue(object : Callback<ContactResponse> {
            override fun onResponse(
                call: Call<ContactResponse>?,
                response: Response<ContactResponse>?
            ) {
                if (isFinishing) return
                if (response!!.isSuccessful) {
                    val mResponse = response.body()
                    // A successful HTTP reply can still report failure through responseCode. Any
                    // value other than 200, including one read from a missing body, goes to
                    // handleError.
                    if (mResponse?.responseCode != 200) {
                        handleError(mResponse?.responseCode, mResponse?.responseMessage)
                    }
                }
                AppUtils.updateEmptyView(items, tvNoData)
            }

            override fun onFailure(call: Call<ContactResponse>?, t: Throwable?) {
                Log.e("Error", "onFailure" + t?.message)
                if (isFinishing) return
                showSnackbar("Something went wrong!!!")

                AppUtils.updateEmptyView(items, tvNoData)
            }
        })
    }

    private fun deleteNotification(position: Int) {
        if (!AppUtils.isInternetConnected(this, true)) return

        // A position of -1 means clear all: notificationId stays null, no row is removed locally,
        // and the progress dialog is shown instead.
        var notificationId: String? = null
        var removed: Any? = null
        if (position != -1) {
            val item = items[position] as UserNotificationResponseData
            notificationId = item.userNotificationId.toString()

            // A single row is removed before the request is sent, and put back when the
            // delete fails.
            removed = items.removeAt(position)
            adapter.notifyDataSetChanged()
        } else {
            showProgress(this, "")
        }

        val api = ApiClient().createService(NotificationApi::class.java)
        val authKey = prefs.getString("auth_key", "") as String

        api.deleteNotifications(
            ApiConfig.nonce,
            ApiConfig.timestamp,
            ApiConfig.token,
            authKey, notificationId
        ).enqueue(object : Callback<ContactResponse> {
            override fun onResponse(
                call: Call<ContactResponse>?,
                response: Response<ContactResponse>?
            ) {
                if (isFinishing) return
                dismissProgressDialog()

                Log.e("onResponse", "onResponse")
                if (response!!.isSuccessful) {
                    Log.e("onResponse", "onResponse response!!.isSuccessful")
                    val mResponse = response.body()
                    if (mResponse?.responseCode == 200) {
                        // A single row has already been removed from items, so success needs no
                        // further change; only clear-all empties the list here.
                        if (position == -1) {
                            items.clear()
                            adapter.notifyDataSetChanged()
                        }
                    } else {
                        handleError(mResponse?.responseCode, mResponse?.responseMessage)
                    }
                }
                // Restores the row whenever the body is missing or its code is not 200, which also
                // covers an unsuccessful HTTP reply. Example: deleting position 3 with an HTTP 500
                // reply gives a null body, so the removed item is inserted back at index 3. For
                // clear-all, removed is null and nothing changes.
                if (response.body()?.responseCode != 200) removed?.let { items.add(position, it); adapter.notifyDataSetChanged() }
                AppUtils.updateEmptyView(items, tvNoData)
            }

            override fun onFailure(call: Call<ContactResponse>?, t: Throwable?) {
                Log.e("Error", "onFailure" + t?.message)
                // The dialog is dismissed before the finishing check, unlike in onResponse.
                dismissProgressDialog()
                if (isFinishing) return
                showSnackbar("Something went wrong!!!")
                removed?.let { items.add(position, it); adapter.notifyDataSetChanged() }

                AppUtils.updateEmptyView(items, tvNoData)
            }
        })
    }

    /**
     * Called only with -1 from the Clear menu item, so OK deletes the whole list.
     */
    private fun showClearDialog(position: Int) {
        AlertDialog.Builder(this)
            .setTitle(R.string.title_clear)
            .setMessage(R.string.msg_clear)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                deleteNotification(position)
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .create()
            .show()
    }

    private fun fetchNotifications() {
        if (!AppUtils.isInternetConnected(this, true)) return
        // The blocking progress dialog is shown only for page 0; later pages load while the list
        // stays usable.
        if (loadMore.currentPage == 0) showProgress(this, "")

        ApiClient().createService(NotificationApi::class.java).getNotifications(
            ApiConfig.nonce,
            ApiConfig.timestamp,
            ApiConfig.token,
            prefs.getString("auth_key", "") as String,
            loadMore.currentPage
        ).enqueue(object : Callback<UserNotificationPaginationResponse> {
            override fun onResponse(
                call: Call<UserNotificationPaginationResponse>?,
                response: Response<UserNotificationPaginationResponse>?
            ) {
                if (isFinishing) return
                dismissProgressDialog()
                if (response!!.isSuccessful) {
                    val mResponse = response.body()

                    if (mResponse?.responseCode == 200) {
                        // totalCount and pageSize must both be present in a 200 response, since !!
                        // throws otherwise. The helper receives them before the new rows are
                        // added.
                        loadMore.updateTotalPages(
                            mResponse.responseData!!.totalCount!!,
                            mResponse.responseData!!.pageSize!!
                        )
                        // New rows are appended, so pages build up in the order they are
                        // requested.
                        items.addAll(mResponse.responseData?.data as ArrayList<UserNotificationResponseData>)
                        adapter.notifyDataSetChanged()
                        loadMore.loadNextPage()
                    } else {
                        handleError(mResponse?.responseCode, mResponse?.responseMessage)
                        // Both a non-200 code and an unsuccessful HTTP reply call retryLoad rather
                        // than loadNextPage.
                        loadMore.retryLoad()
                    }
                } else {
                    loadMore.retryLoad()
                }
                AppUtils.updateEmptyView(items, tvNoData)
            }

            override fun onFailure(call: Call<UserNotificationPaginationResponse>?, t: Throwable?) {
                Log.e("Error", "onFailure" + t?.message)
                dismissProgressDialog()
                if (isFinishing) {
                    return
                }
                loadMore.retryLoad()
                showSnackbar("Something went wrong!!!")
                AppUtils.updateEmptyView(items, tvNoData)
            }
        })
    }

    private fun setupViews() {
        setUpToolbar(getString(R.string.title_notification))

        // items must exist before the adapter and EndlessScrollHelper are built, because both keep
        // this list.
        items = ArrayList()
        rvNotification.layoutManager = LinearLayoutManager(this)
        adapter = NotificationAdapter(items, this)
        rvNotification.adapter = adapter
        loadMore = EndlessScrollHelper(rvNotification, items)

        loadMore.setOnLoadMoreListener(object : EndlessScrollHelper.OnLoadMoreListener {
            // Empty; paging requests come only through onLoadMore, and totalPages is not used.
            override fun onLoadNextPage() {

            }

            override fun onLoadMore(totalPages: Int) {
                fetchNotifications()
            }

        })
        // Called after the listener is attached, so any load it requests reaches
        // fetchNotifications.
        loadMore.notifyLoadMore()

        touchListener = SwipeTouchListener(this, rvNotification)
        touchListener.setClickListener(object : SwipeTouchListener.ClickListener {
            // A tap on a row's foreground gives the same result as onItemSelected.
            override fun onSwipeClick(position: Int) {
                openNotification(position)
            }

            override fun onSwipeUndo(position: Int, action: Int) {
            }
        })
            .setIgnoredViewIds(R.id.delete_task)
            .setSwipeActions(
                R.id.rowFG,
                R.id.rowBG,
                object : SwipeTouchListener.ActionListener {
                    // Both delete ids delete the row at once, without the confirmation dialog that
                    // Clear uses.
                    override fun onActionClick(viewId: Int, position: Int) {
                        when (viewId) {
                            R.id.delete_task, R.id.textDelete -> {
                                deleteNotification(position)
                            }
                        }
                    }

                })

        // Swipe and tap handling takes effect only after this registration.
        rvNotification.addOnItemTouchListener(touchListener)
    }

    // ==================================================================================
    // Overrides
    // ==================================================================================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        // setupViews reaches views through synthetic accessors, so it must follow setContentView.
        setupViews()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_notification_list, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
            R.id.actionClear -> {
                showClearDialog(-1)
            }

        }
        // Returns true for every menu item, including ones that are not handled above.
        return true
    }

}
