/*
 * Shows a single-choice AlertDialog as a Maybe. It emits the highlighted index when the positive
 * button is pressed, and completes empty on the negative button or on cancel.
 */
package com.zalvaza.himabu.util

import android.content.Context
import android.content.DialogInterface
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.bralevio.himabuThai.R
import io.reactivex.Maybe

object SingleChoiceDialog {

  fun showSingleChoiceDialog(
      context: Context,
      @StringRes titleRes: Int,
      items: List<String>,
      checkedItem: Int,
      @StringRes positiveRes: Int = R.string.common_ok,
      @StringRes negativeRes: Int = R.string.common_cancel
  ): Maybe<Int> {
    // These checks throw when the function is called, not on subscription; with three items,
    // checkedItem must be 0 to 2, and a zero positiveRes is rejected while a zero title or
    // negative button is just left out.
    require(items.isNotEmpty())
    require(positiveRes != 0)
    require(checkedItem >= 0 && checkedItem <= items.lastIndex)

    return Maybe.create<Int> { emitter ->
      var selected = checkedItem

      val builder = AlertDialog.Builder(context)
      if (titleRes != 0) builder.setTitle(titleRes)
      if (negativeRes != 0) {
        builder.setNegativeButton(negativeRes) { _, _ -> emitter.onComplete() }
      }
      builder
          .setPositiveButton(positiveRes) { _, _ ->
            emitter.onSuccess(selected)
          }
          .setSingleChoiceItems(items.toTypedArray(), checkedItem) { _, which ->
            selected = which
          }
          .setOnCancelListener(DialogInterface.OnCancelListener { emitter.onComplete() })
      val dialog  = builder.show()
      // Disposing the subscription closes the dialog.
      emitter.setCancellable { dialog.dismiss() }
    }
  }
}
