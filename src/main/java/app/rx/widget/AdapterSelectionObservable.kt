/*
 * Turns a view's item selections into an Rx stream of positions, emitting
 * AdapterView.INVALID_POSITION when the selection is cleared. Subscribing installs a listener that
 * doubles as the Disposable handed to the observer, and disposing it removes the listener from the
 * view.
 */
package app.rx.widget

import android.view.View
import android.widget.AdapterView
import io.reactivex.Observer

internal class AdapterSelectionObservable(private val view: AdapterView<*>) :
    e.h.a.a<Int>() {

    override fun k(): Int {
        return view.selectedItemPosition
    }

    override fun c(observer: Observer<in Int>) {
        if (!e.h.a.b.b.a(observer)) {
            return
        }

        val listener = ItemSelectionListener(view, observer)
        // Assigning replaces any listener already on the view, so only one subscription at a time
        // receives selections.
        view.onItemSelectedListener = listener
        observer.onSubscribe(listener)
    }

    private class ItemSelectionListener(
        private val view: AdapterView<*>,
        private val observer: Observer<in Int>
    ) :
        io.reactivex.android.MainThreadDisposable(), AdapterView.OnItemSelectedListener {

        override fun onItemSelected(
            parent: AdapterView<*>, view: View?,

            position: Int, id: Long
        ) {
            if (!isDisposed) {
                observer.onNext(position)
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>) {
            if (!isDisposed) {
                observer.onNext(AdapterView.INVALID_POSITION)
            }
        }

        override fun onDispose() {
            view.onItemSelectedListener = null
        }
    }
}
