package app.rx.widget

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import g.d.v

internal class TextChangeObservable(private val view: TextView) : e.h.a.a<CharSequence>() {

    override fun k(): CharSequence {
        return view.text
    }

    override fun c(observer: v<in CharSequence>) {
        val listener = TextChangeListener(view, observer)
        observer.a(listener)
        // Watchers are appended, so several subscribers can watch the same view.
        view.addTextChangedListener(listener)
    }

    private class TextChangeListener internal constructor(private val view: TextView, private val observer: v<in CharSequence>) :
            g.d.d0.a(), TextWatcher {

        /**
         * Emits the whole current text on every edit, not just the changed range.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (!a()) {
                observer.a(s)
            }
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun afterTextChanged(s: Editable) {

        }

        override fun c() {
            // Removes only this watcher; other subscribers keep receiving changes.
            view.removeTextChangedListener(this)
        }
    }
}
