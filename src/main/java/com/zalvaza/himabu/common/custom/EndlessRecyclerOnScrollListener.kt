/*
 * Scroll listener that calls onLoadMore with page numbers 1, 2, 3 and so on as the list nears its
 * end. The loading flag blocks further requests until the item count grows past previousTotal. So
 * each page is asked for once, and only after the previous one has arrived.
 */
package com.zalvaza.himabu.common.custom

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

abstract class EndlessRecyclerOnScrollListener constructor(private val layoutManager: RecyclerView.LayoutManager) :
    RecyclerView.OnScrollListener() {

    private var firstVisibleItem = 0
    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var previousTotal = 0
    /**
     * Starts true; the first scroll that sees any items (count above previousTotal of 0) clears
     * it.
     */
    private var loading = true
    private var currentPage = 0

    /**
     * Clears the counters and page number but leaves the loading flag as it is.
     */
    fun resetState() {
        currentPage = 0
        firstVisibleItem = 0
        visibleItemCount = 0
        totalItemCount = 0
        previousTotal = 0
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        visibleItemCount = recyclerView.childCount
        totalItemCount = layoutManager.itemCount
        when (layoutManager) {
            is LinearLayoutManager -> firstVisibleItem = (layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            is StaggeredGridLayoutManager -> firstVisibleItem = (layoutManager as StaggeredGridLayoutManager).findFirstVisibleItemPositions(null as IntArray?)[0]
        }

        if (loading) {
            if (totalItemCount > previousTotal) {
                loading = false
                previousTotal = totalItemCount
            }
        }

        // Request the next page once the end of the list comes near
        if (totalItemCount >= 3 && !loading && totalItemCount - visibleItemCount <= firstVisibleItem + visibleItemCount) {
            loading = true
            // Deferred with post, so onLoadMore runs after the current scroll callback has
            // returned.
            recyclerView.post(object : Runnable {
                override fun run() {
                    currentPage++
                    onLoadMore(currentPage)
                    previousTotal = totalItemCount
                }
            })

        }
    }

    abstract fun onLoadMore(page: Int)

}
