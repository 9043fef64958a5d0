/*
 * Turns the bytes collected in a stream and the time since startMillis into a download speed in
 * kilobytes per second. It logs the size and duration when the log level is at least 2.
 */
package app.media

import android.util.Log
import app.qr.util.LogConfig
import app.qr.util.TimeUtils
import java.io.ByteArrayOutputStream
import java.util.concurrent.Callable
import kotlin.math.roundToLong

class DownloadTimer(private val stream: ByteArrayOutputStream, private val startMillis: Long): Callable<Long> {
    override fun call(): Long {
        // Integer division truncates, so 250999 bytes gives 250 and anything under 1000 bytes
        // gives 0.
        val fileSize = stream.size() / 1000
        // at least one millisecond, so the speed never divides by zero
        val timeTakenMillis = (TimeUtils.currentMillis() - startMillis).coerceAtLeast(1L)
        // For example, 250 kb in 500 ms gives (250 / 500) * 1000 = 500 kb/s.
        val speed = ((fileSize.toDouble() / timeTakenMillis) * 1000).roundToLong()
        if (LogConfig.level >= 2) {
            val tag = LogConfig.tag + "." + LogConfig.tagFor(NetworkUtils)
            val message = "fileSize=$fileSize kb takenTime=$timeTakenMillis millis"
            Log.d(tag, Thread.currentThread().name + " " + message)
        }
        return speed
    }
}
