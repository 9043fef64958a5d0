/*
 * Serves as an RxJava error consumer that logs the throwable under NetworkUtils' tag when the log
 * level is at least 1, and otherwise drops it silently.
 */
package app.media

import android.util.Log
import app.qr.util.LogConfig
import io.reactivex.functions.Consumer

object ErrorLogger: Consumer<Throwable> {
    override fun accept(e: Throwable) {
        if (LogConfig.level >= 1) {
            val tag = LogConfig.tag + "." + LogConfig.tagFor(NetworkUtils)
            val message = "error $e"
            Log.e(tag, Thread.currentThread().name + " " + message)
        }
    }
}
