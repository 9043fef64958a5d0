/*
 * Downloads a URL into a caller-supplied stream as an RxJava Action, so it runs only when a
 * Completable built from it is subscribed. The URL is first passed through
 * OutsideHostInterceptor.localUrl. Any status other than 200 raises an IOException, and the
 * connection is always disconnected.
 */
package app.media

import com.zalvaza.himabu.api.interceptor.OutsideHostInterceptor
import io.reactivex.functions.Action
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.copyTo
import kotlin.io.use

class DownloadRunnable(private val url: String, private val outputStream: OutputStream) : Action {
    override fun run() {
        var connection: HttpURLConnection? = null
        try {
            connection = URL(OutsideHostInterceptor.localUrl(url)).openConnection() as HttpURLConnection
            connection!!.connect()
            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection!!.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("Server returned HTTP ${connection!!.responseCode} " +
                        connection!!.responseMessage)
            }
            // Both streams are closed after the copy, so the caller's output stream cannot be
            // reused once a download succeeds.
            connection!!.inputStream.use { input -> outputStream.use { output -> input.copyTo(output) } }
        } finally {
            // This runs on success and also after the IOException for a non-200 status.
            connection?.disconnect()
        }
    }
}
