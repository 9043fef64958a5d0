package app.rx.widget

import android.widget.CompoundButton
import androidx.annotation.CheckResult

/** Create an observable of the checked state of this button. */
@CheckResult
fun CompoundButton.checkedChangesFor(): e.h.a.a<Boolean> {
    // Each subscription replaces the button's current checked-change listener.
    return CheckedChangeObservable(this)
}
