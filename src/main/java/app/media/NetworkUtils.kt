/*
 * Network helpers: a Wi-Fi check, lookup of the first non-loopback local IP address, and a
 * deferred download. measureDownloadSize feeds downloadUrl2 an in-memory stream, then hands that
 * stream to DownloadTimer to turn its size into a speed. Errors go to ErrorLogger.
 */
package app.media

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import app.qr.util.TimeUtils
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.NetworkInterface
import java.net.SocketException

object NetworkUtils {
    @SuppressLint("MissingPermission")
    fun isWifiConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("deprecation")
        val networkInfo = connectivityManager.activeNetworkInfo
        // A network that is still connecting counts as connected here.
        return networkInfo != null &&
                networkInfo.isConnectedOrConnecting &&
                networkInfo.type == ConnectivityManager.TYPE_WIFI
    }

    fun getLocalIpAddress(): String? {
        try {
            // Returns the first non-loopback address in enumeration order, which may be IPv6; for
            // example "fe80::1%wlan0" becomes "fe80::1" once the scope suffix is cut off.
            NetworkInterface.getNetworkInterfaces().toList().forEach { ni ->
                ni.inetAddresses.toList().forEach { ia ->
                    if (!ia.isLoopbackAddress) {
                        return ia.hostAddress.split("%").first()
                    }
                }
            }
        } catch(ex: SocketException) {
            // ignore exceptions
        }
        // Reached when no non-loopback address exists or the enumeration throws SocketException.
        return null
    }

    fun downloadUrl2(url: String, outputStream: OutputStream): Completable {
        // Nothing is fetched until subscription, and the blocking work then runs on the io
        // scheduler.
        return Completable.fromAction(DownloadRunnable(url, outputStream)).subscribeOn(Schedulers.io())
    }

    fun measureDownloadSize(url: String): Single<Long> {
        // The clock starts when this method is called, not at subscription, so any delay before
        // subscribing counts as download time.
        val startMillis = TimeUtils.currentMillis()
        val stream = ByteArrayOutputStream()
        // The whole body is buffered in memory; only its size is used, once the download
        // completes.
        return downloadUrl2(url, stream)
            .subscribeOn(Schedulers.io())
            .toSingle(DownloadTimer(stream, startMillis))
            .doOnError(ErrorLogger)
    }
}
