/*
 * Tracks which adapter position sits nearest the vertical middle of a RecyclerView while it
 * scrolls, and publishes it as a stream. Each scroll callback ranks the attached children with the
 * nested comparator. It then emits the winner's position into a BehaviorSubject, so a new
 * subscriber first gets the latest value. The public stream drops repeats.
 */
package com.zalvaza.himabu.post.viewholder

import android.view.View
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import kotlin.math.abs

class FocusedPositionTracker : RecyclerView.OnScrollListener() {

    private val focusedPositionSubject = BehaviorSubject.create<Int>()

    /**
     * Consecutive scrolls that keep the same child centred emit nothing more; -1 repeats are
     * dropped the same way.
     */
    val focusedPositions: Observable<Int> = focusedPositionSubject.distinctUntilChanged()

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Emits the adapter position of the child closest to the vertical center, or -1 if none
        val center = recyclerView.height / 2
        val centerChild = recyclerView.children
            .sortedWith(ClosestToCenterComparator(center))
            .firstOrNull()
        val position = centerChild
            ?.let { recyclerView.layoutManager?.getPosition(it) }
            ?: -1
        focusedPositionSubject.onNext(position)
    }

    private class ClosestToCenterComparator(val center: Int) : Comparator<View?> {

        override fun compare(first: View?, second: View?): Int {
            val firstCenter = first!!.top + first.height / 2
            val secondCenter = second!!.top + second.height / 2
            // Orders by distance from the child's middle to the centre, e.g. centre 500, child top
            // 400 height 300 gives middle 550 and distance 50.
            return abs(center - firstCenter).compareTo(abs(center - secondCenter))
        }

    }

}
