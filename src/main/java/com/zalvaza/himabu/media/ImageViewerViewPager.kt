/*
 * A ViewPager that catches IllegalArgumentException thrown by the standard touch interception and
 * treats that touch as not intercepted, so the event goes on to the child view, such as the
 * zoomable photo.
 */
package com.zalvaza.himabu.media

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class ImageViewerViewPager(
        context: Context,
        attrs: AttributeSet?
) : ViewPager(context, attrs) {

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        try {
            return super.onInterceptTouchEvent(event)
        } catch (exception: IllegalArgumentException) {
            // Ignored; the event is then not intercepted.
        }
        return false
    }
}
