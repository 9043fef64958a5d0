/*
 * Emits an AppBarLayout's vertical offset on each change, and only subscribes on the main thread.
 * Each subscriber gets its own listener, given to the observer as its disposable before
 * registration, so disposal removes it from the layout.
 */
package e.h.a.c

import com.google.android.material.appbar.AppBarLayout
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.MainThreadDisposable

internal class a(private val view: AppBarLayout) : Observable<Int>() {

    override fun subscribeActual(observer: Observer<in Int>) {
        if (!e.h.a.b.b.a(observer)) {
            return
        }

        val listener = a_2(view, observer)
        observer.onSubscribe(listener)
        view.addOnOffsetChangedListener(listener)
    }

    private class a_2(
        private val appBarLayout: AppBarLayout,
        private val observer: Observer<in Int>
    ) : MainThreadDisposable(), AppBarLayout.OnOffsetChangedListener {

        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            // Callbacks arriving after disposal are dropped rather than emitted.
            if (!isDisposed) {
                observer.onNext(verticalOffset)
            }
        }

        override fun onDispose() {
            appBarLayout.removeOnOffsetChangedListener(this)
        }
    }
}
