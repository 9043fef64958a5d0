package app.rx.widget

import android.widget.Adapter
import android.widget.AdapterView

/** Create an observable of the selected item position of this view. */
fun <T : Adapter> AdapterView<T>.itemSelections(): e.h.a.a<Int> {
    // Each call returns a new observable bound to this view.
    return AdapterSelectionObservable(this)
}
