/*
 * Drives page-by-page loading for a RecyclerView. A scroll listener watches for the last item
 * coming into view and asks the listener for more, unless a load is pending or the last page was
 * reached. While a later page loads, a null row is appended to the shared list as a loading
 * indicator. currentPage, totalPages, loading and lastPageReached hold the shared state.
 * notifyLoadMore sets the pending flag, and loadNextPage, retryLoad and reset clear it.
 */
package com.bravolor.pagination

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

import kotlin.math.ceil

class EndlessScrollHelper(private val recyclerView: RecyclerView, list: ArrayList<out Any?>) {
    // Callers hand in lists of non-null elements; the loading row is added as null all the same.
    @Suppress("UNCHECKED_CAST")
    private val list = list as ArrayList<Any?>
    val firstPage = 0
    private val visibleThreshold = 1
    private var totalItemCount: Int = 0
    private var lastVisibleItem: Int = 0
    private var loading: Boolean = false
    private var lastPageReached: Boolean = false
    var currentPage = firstPage
        private set
    private var totalPages = 1
    private var loadMoreListener: OnLoadMoreListener? = null

    init {
        attachScrollListener()
    }

    private fun attachScrollListener() {
        val layoutManager = recyclerView.layoutManager
        // The listener is attached only if a LinearLayoutManager is already set when the helper is
        // built; otherwise scrolling never triggers a load.
        if (layoutManager is LinearLayoutManager) {
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    totalItemCount = layoutManager.itemCount
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    // With a threshold of 1 this fires once the last item is visible: 20 items
                    // with last visible position 19 gives 20 <= 20.
                    if (currentPage <= totalPages && !loading && !lastPageReached && totalItemCount <= lastVisibleItem + visibleThreshold) {
                        notifyLoadMore()
                    }
                }
            })
        }
    }

    private fun addLoadingItem() {
        // Skipped on the first page and for lists of one or no items, so the first load shows no
        // loading row.
        if (list.size > 1 && currentPage > firstPage) {
            list.add(null)
            recyclerView.adapter!!.notifyItemInserted(list.size - 1)
        }
    }

    fun updateTotalPages(totalItems: Int, itemsPerPage: Int) {
        // Example: 45 items at 20 per page gives ceil(2.25) = 3 pages.
        totalPages = ceil(totalItems.toDouble() / itemsPerPage.toDouble()).toInt()
        removeLoadingItem()
    }

    fun setOnLoadMoreListener(onLoadMoreListener: OnLoadMoreListener) {
        loadMoreListener = onLoadMoreListener
    }

    fun notifyLoadMore() {
        // Set before the listener runs, so later scroll events are ignored until loadNextPage,
        // retryLoad or reset clears it.
        loading = true
        addLoadingItem()
        if (loadMoreListener != null) {
            loadMoreListener!!.onLoadMore(currentPage)
        }
    }

    fun reset() {
        currentPage = firstPage
        totalPages = 1
        loading = false
        lastPageReached = false
    }

    fun loadNextPage() {
        // With a zero-based first page, the page just finished is currentPage + 1. With totalPages
        // 3, currentPage 2 gives page 3, which marks the last page.
        val page = if (firstPage == 0) currentPage + 1 else currentPage
        lastPageReached = page >= totalPages

        currentPage++
        loading = false

        if (loadMoreListener != null) {
            loadMoreListener!!.onLoadNextPage()
        }
    }

    fun retryLoad() {
        removeLoadingItem()
        loading = false
        if (loadMoreListener != null) {
            loadMoreListener!!.onLoadNextPage()
        }
    }

    fun removeLoadingItem() {
        // Uses the same condition as addLoadingItem and removes the last element.
        // notifyItemRemoved gets the new size, which is the removed row's index.
        if (list.size > 1 && currentPage > firstPage) {
            list.removeAt(list.size - 1)
            recyclerView.adapter!!.notifyItemRemoved(list.size)
        }
    }

    interface OnLoadMoreListener {
        fun onLoadMore(page: Int)

        fun onLoadNextPage()
    }
}
