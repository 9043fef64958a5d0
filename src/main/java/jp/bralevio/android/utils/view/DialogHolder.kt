package jp.bralevio.android.utils.view

import android.app.Dialog

/**
 * Keeps at most one dialog built by [createDialog]. The dialog is built on the first show and
 * reused by later shows; dismissing keeps it for the next show.
 */
abstract class DialogHolder {

    private var dialog: Dialog? = null

    protected abstract fun createDialog(): Dialog

    val isShowing: Boolean
        get() = dialog?.isShowing == true

    /**
     * Shows the dialog, building it first if needed. Does nothing while it is already showing.
     */
    fun showDialog() {
        val dialog = dialog ?: createDialog().also { dialog = it }
        if (!dialog.isShowing) dialog.show()
    }

    /**
     * Dismisses the dialog if it is showing.
     */
    fun dismissDialog() {
        dialog?.takeIf { it.isShowing }?.dismiss()
    }

    fun show() = showDialog()

    fun hide() = dismissDialog()
}
