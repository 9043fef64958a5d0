/*
 * Blocks to read the advertising ID from Google Play services. It yields null when the user has
 * limited ad tracking.
 */
package app.qr.util

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.concurrent.Callable

class AdvertisingIdCallable(private val context: Context): Callable<String?> {
    override fun call(): String? {
        val idCheck = AdvertisingIdClient.getAdvertisingIdInfo(context)
        // Returning null makes Maybe.fromCallable complete empty rather than emit.
        return if (!idCheck.isLimitAdTrackingEnabled) {
            idCheck.id
        } else {
            null
        }
    }
}
