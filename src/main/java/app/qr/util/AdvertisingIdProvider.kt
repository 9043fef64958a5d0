/*
 * Defers the advertising ID lookup until subscription; it sets no scheduler, so the blocking call
 * runs on the subscriber's thread.
 */
package app.qr.util

import android.content.Context
import io.reactivex.Maybe

object AdvertisingIdProvider {

    fun fetchAdvertisingId(context: Context): Maybe<String> {
        return Maybe.fromCallable(AdvertisingIdCallable(context))
    }
}
