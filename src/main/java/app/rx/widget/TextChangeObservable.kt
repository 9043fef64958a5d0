/*
 * Turns edits of a TextView into an Rx stream of the text after each change. The watcher added on
 * subscription is also the observer's Disposable, and disposing removes just that watcher, so
 * several subscriptions can coexist.
 */
package app.rx.widget

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import io.reactivex.Observer

internal class TextChangeObservable(private val view: TextView) : e.h.a.a<CharSequence>() {

    override fun k(): CharSequence {
        return view.text
    }

    override fun c(observer: Observer<in CharSequence>) {
        val listener = TextChangeListener(view, observer)
        observer.onSubscribe(listener)
        view.addTextChangedListener(listener)
    }

    private class TextChangeListener internal constructor(private val view: TextView, private val observer: Observer<in CharSequence>) :
            io.reactivex.android.MainThreadDisposable(), TextWatcher {

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (!isDisposed) {
                observer.onNext(s)
            }
        }

        /**
         * Required by TextWatcher but unused; only onTextChanged emits, receiving the text with
         * the new characters already in place.
         */
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun afterTextChanged(s: Editable) {

        }

        override fun onDispose() {
            view.removeTextChangedListener(this)
        }
    }
}
