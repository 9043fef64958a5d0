package e.h.a

import io.reactivex.Observable
import io.reactivex.Observer

/**
 * Observable that emits [k] to each observer right after [c] has registered it.
 */
abstract class a<T> : Observable<T>() {

    protected abstract fun c(observer: Observer<in T>)

    protected abstract fun k(): T

    override fun subscribeActual(observer: Observer<in T>) {
        c(observer)
        // Must follow c: emits k once as the starting value.
        observer.onNext(k())
    }

    /** Returns an observable that does not emit the initial value. */
    fun l(): Observable<T> {
        return a_2()
    }

    private inner class a_2 : Observable<T>() {
        override fun subscribeActual(observer: Observer<in T>) {
            // Skips k, so only values c delivers later reach the observer.
            this@a.c(observer)
        }
    }
}
