package app.rx.widget

import android.widget.CompoundButton

/** Create an observable of values representing the currently checked state of [button]. */
fun checkedChanges(button: CompoundButton): e.h.a.a<Boolean> {
    // Delegates to the extension so both entry points behave identically.
    return button.checkedChangesFor()
}
