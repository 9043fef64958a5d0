/*
 * Function value that calls fragment.onDeletePinClick each time it is invoked.
 */
package com.zalvaza.himabu.post.timeline

internal class DeletePinClickRef(private val fragment: TimelineFragment) : () -> Unit {
    override fun invoke() {
        fragment.onDeletePinClick()
    }
}
