package app.rx.widget

import android.widget.CompoundButton
import g.d.v

internal class CheckedChangeObservable(private val button: CompoundButton) :
    e.h.a.a<Boolean>() {

    override fun k(): Boolean {
        return button.isChecked
    }

    override fun c(observer: v<in Boolean>) {
        if (!e.h.a.b.b.a(observer)) {
            return
        }
        val listener = CheckedChangeListener(button, observer)
        // The observer receives the listener before the listener is attached to the button.
        observer.a(listener)
        // The button holds one checked-change listener, so any existing one is replaced.
        button.setOnCheckedChangeListener(listener)
    }

    private class CheckedChangeListener(
        private val view: CompoundButton,
        private val observer: v<in Boolean>
    ) : g.d.d0.a(), CompoundButton.OnCheckedChangeListener {

        override fun c() {
            // Nulling detaches whatever checked-change listener the button holds at this point.
            view.setOnCheckedChangeListener(null)
        }

        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            if (!a()) {
                observer.a(isChecked)
            }
        }
    }
}
