/*
 * Function value that calls fragment.onFirstPostPromoteBannerClick each time it is invoked.
 */
package com.zalvaza.himabu.post.timeline

internal class FirstPostPromoteRef(private val fragment: TimelineFragment) : () -> Unit {
    override fun invoke() {
        fragment.onFirstPostPromoteBannerClick()
    }
}
