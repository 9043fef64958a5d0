package e.h.a.b

import android.os.Looper
import io.reactivex.Observer
import io.reactivex.disposables.Disposables

/**
 * Guards observable connections so they can only be subscribed from the Android main thread.
 *
 * ## Notes
 * - Returns `true` when already on the main loop; otherwise notifies the observer and returns `false`.
 *
 * ## Example
 *
 * ```
 * if (b.a(observer)) {
 *     // safe to register UI callbacks
 * }
 * ```
 */
object b {

    /**
     * Validates the caller is on the main thread.
     *
     * @param observer downstream observer that receives a disposable and failure when check fails
     * @return `true` when already on the main thread; `false` if the guard notified the observer of off-thread access
     */
    @JvmStatic
    fun a(observer: Observer<*>): Boolean {
        // Compares loopers, so a thread without a looper also fails.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Rx requires onSubscribe before onError, so an empty disposable goes first.
            observer.onSubscribe(Disposables.empty())
            observer.onError(IllegalStateException(
                "Expected to be called on the main thread but was ${Thread.currentThread().name}"
            ))
            // The observer is already terminated; the caller must stop here.
            return false
        }
        return true
    }
}
