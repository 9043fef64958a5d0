package app.rx.widget

import android.widget.TextView

/** Create an observable of char sequences for text changes on this view. */
fun TextView.textChanges(): e.h.a.a<CharSequence> {
    // Text watchers are added rather than set, so subscribers coexist.
    return TextChangeObservable(this)
}
