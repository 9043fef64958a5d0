/*
 * Keeps at most one blocking, non-cancelable ProgressDialog for a context: either a spinner with a
 * message, or a horizontal bar with a title and a maximum. Every show call first dismisses the
 * current dialog, and dismissDialog clears the reference, so later calls start fresh.
 */
package com.zalvaza.himabu.util

import android.app.ProgressDialog
import android.content.Context
import androidx.annotation.StringRes

class ProgressDialogManager(private val context: Context) {
  private var dialog: ProgressDialog? = null

  fun showMessageRes(@StringRes message: Int) {
    showMessage(context.getString(message))
  }

  fun incrementProgress() {
    // With no dialog the safe-call assignment is skipped, so this does nothing.
    dialog?.progress = dialog?.progress?.plus(1) ?: 0
  }

  fun showMessage(message: String) {
    dismissDialog()
    dialog = ProgressDialog(context).apply {
      setMessage(message)
      setCancelable(false)
      show()
    }
  }

  fun dismissDialog() {
    if (dialog != null && dialog?.isShowing == true) dialog?.dismiss()
    dialog = null
  }

  fun showTitledProgressRes(@StringRes title: Int, max: Int) {
    showTitledProgress(context.getString(title), max)
  }

  fun showTitledProgress(title: String, max: Int) {
    dismissDialog()
    dialog = ProgressDialog(context).apply {
      setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
      setTitle(title)
      setCancelable(false)
      setMax(max)
      show()
    }
  }
}
