package app.rx.widget

import android.view.View
import android.widget.AdapterView
import g.d.v

internal class AdapterSelectionObservable(private val view: AdapterView<*>) :
    e.h.a.a<Int>() {

    /**
     * Current selection position; AdapterView reports INVALID_POSITION when nothing is selected.
     */
    override fun k(): Int {
        return view.selectedItemPosition
    }

    override fun c(observer: v<in Int>) {
        // If this check on the observer fails, no listener is installed and the method returns.
        if (!e.h.a.b.b.a(observer)) {
            return
        }

        val listener = ItemSelectionListener(view, observer)
        // The view holds only one selection listener, so a new subscription replaces the previous
        // one.
        view.onItemSelectedListener = listener
        observer.a(listener)
    }

    private class ItemSelectionListener(
        private val view: AdapterView<*>,
        private val observer: v<in Int>
    ) :
        g.d.d0.a(), AdapterView.OnItemSelectedListener {

        override fun onItemSelected(
            parent: AdapterView<*>, view: View?,

            position: Int, id: Long
        ) {
            if (!a()) {
                observer.a(position)
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>) {
            if (!a()) {
                // A cleared selection is emitted as INVALID_POSITION (-1), not skipped.
                observer.a(AdapterView.INVALID_POSITION)
            }
        }

        override fun c() {
            view.onItemSelectedListener = null
        }
    }
}
