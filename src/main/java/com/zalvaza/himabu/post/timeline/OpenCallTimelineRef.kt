/*
 * Function value that calls fragment.openCallTimelineActivity each time it is invoked.
 */
package com.zalvaza.himabu.post.timeline

internal class OpenCallTimelineRef(private val fragment: TimelineFragment) : () -> Unit {
    override fun invoke() {
        fragment.openCallTimelineActivity()
    }
}
