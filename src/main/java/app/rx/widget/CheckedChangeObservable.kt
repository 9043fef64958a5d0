/*
 * Turns a CompoundButton's checked-state changes into an Rx stream of Booleans. The listener
 * registered on subscription is also the Disposable, and disposing it clears the button's listener
 * on the main thread.
 */
package app.rx.widget

import android.widget.CompoundButton
import io.reactivex.Observer

internal class CheckedChangeObservable(private val button: CompoundButton) :
    e.h.a.a<Boolean>() {

    override fun k(): Boolean {
        return button.isChecked
    }

    override fun c(observer: Observer<in Boolean>) {
        if (!e.h.a.b.b.a(observer)) {
            return
        }
        val listener = CheckedChangeListener(button, observer)
        observer.onSubscribe(listener)
        // The setter replaces any earlier checked-change listener, so only the latest subscription
        // is notified.
        button.setOnCheckedChangeListener(listener)
    }

    private class CheckedChangeListener(
        private val view: CompoundButton,
        private val observer: Observer<in Boolean>
    ) : io.reactivex.android.MainThreadDisposable(), CompoundButton.OnCheckedChangeListener {

        override fun onDispose() {
            view.setOnCheckedChangeListener(null)
        }

        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            if (!isDisposed) {
                observer.onNext(isChecked)
            }
        }
    }
}
