package com.zalvaza.himabu.call

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.zalvaza.himabu.AppTest

/** Presses and releases [view] at its middle, as a finger does (for views that act on touches, not clicks). */
fun AppTest.press(view: View) {
    val time = SystemClock.uptimeMillis()
    listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, it, view.width / 2f, view.height / 2f, 0))
    }
    idle()
}

/** Lets the clock move on (frames, delayed work) and background requests finish until [done], or 10 s. */
fun AppTest.awaitFrames(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idleFor(20)
    }
}
