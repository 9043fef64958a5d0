/*
 * Wraps an AlertDialog in an RxJava Single that emits true when the positive button is pressed and
 * false when the negative button is pressed or the dialog is cancelled. The secondary constructor
 * resolves string resource IDs, where 0 leaves that part out. Nothing is shown until subscription,
 * and each subscription builds and shows its own dialog.
 */
package jp.bralevio.android.utils.view

import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import io.reactivex.Single

class RxAlertDialog(
    private val context: Context,
    private val title: String?,
    private val message: String?,
    private val positiveText: String?,
    private val negativeText: String?,
    private val cancelable: Boolean = false
) {

    constructor(
        context: Context,
        @StringRes titleRes: Int = 0,
        @StringRes messageRes: Int = 0,
        @StringRes positiveRes: Int = 0,
        @StringRes negativeRes: Int = 0,
        cancelable: Boolean = false
    ) : this(
        context,
        if (titleRes == 0) null else context.getString(titleRes),
        if (messageRes == 0) null else context.getString(messageRes),
        if (positiveRes == 0) null else context.getString(positiveRes),
        if (negativeRes == 0) null else context.getString(negativeRes),
        cancelable
    )

    fun toSingle(): Single<Boolean> = Single.create<Boolean> { e ->
        val builder = AlertDialog.Builder(context)
        if (title != null) builder.setTitle(title)
        if (message != null) builder.setMessage(message)
        if (positiveText != null) builder.setPositiveButton(positiveText) { _, _ -> e.onSuccess(true) }
        if (negativeText != null) builder.setNegativeButton(negativeText) { _, _ -> e.onSuccess(false) }
        // This fires only when the dialog is cancelable and the user backs out or cancels it, and
        // it emits false.
        builder.setOnCancelListener { e.onSuccess(false) }
        builder.setCancelable(cancelable)
        val dialog = builder.show()
        // Disposing the subscription dismisses the dialog, so a disposed caller never leaves it on
        // screen.
        e.setCancellable { dialog.dismiss() }
    }
}
