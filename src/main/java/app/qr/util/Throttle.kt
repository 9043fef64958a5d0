/*
 * Rate-limits actions by remembering when the last one was let through, timed by TimeUtils'
 * replaceable clock.
 */
package app.qr.util

import java.util.concurrent.TimeUnit

class Throttle(private val intervalMillis: Long = TimeUnit.SECONDS.toMillis(1)) {

    private var lastRunTime: Long = 0L

    fun isThrottled(): Boolean {
        val now = TimeUtils.currentMillis()
        // The boundary is inclusive: with the default 1000 ms and a run at 5000, a check at 6000
        // is throttled and one at 6001 passes; a passing check records itself as the run.
        val throttled = now - lastRunTime <= intervalMillis
        if (!throttled) {
            lastRunTime = now
        }
        return throttled
    }

    fun runUnlessThrottled(action: () -> Unit) {
        if (!isThrottled()) {
            action()
        }
    }
}
