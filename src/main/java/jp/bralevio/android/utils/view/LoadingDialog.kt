/*
 * Builds a non-cancelable alert dialog that shows a message with either a spinning circular
 * indicator beside it or a horizontal bar below it. Callers may set message and progress at any
 * time. Their observers push the values into the views once createDialog has built them, and
 * createDialog applies the current values itself, so values set before or after creation both
 * appear.
 */
package jp.bralevio.android.utils.view

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.properties.Delegates

class LoadingDialog(
    private val context: Context,
    private val circularStyle: Boolean
) : DialogHolder() {

    private var messageView: TextView? = null
    private var progressBar: ProgressBar? = null

    /**
     * Before createDialog runs, messageView is null, so setting this only stores the value until
     * the dialog is built.
     */
    var message: String by Delegates.observable("") { _, _, _ -> updateMessageView() }
    var progress: Float by Delegates.observable(0.0f) { _, _, _ -> updateProgressView() }

    override fun createDialog(): Dialog {
        messageView = TextView(context)
        progressBar = if (circularStyle) {
            ProgressBar(context)
        } else {
            // The horizontal bar gets max 100 so that progress maps onto whole percent steps.
            ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        }
        updateMessageView()
        updateProgressView()
        return AlertDialog.Builder(context).apply {
            setCancelable(false)
            setView(LinearLayout(this@LoadingDialog.context).apply {
                orientation = if (circularStyle) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
                gravity = if (circularStyle) Gravity.CENTER_VERTICAL else Gravity.NO_GRAVITY
                val margin = dpToPx(16f)
                setPadding(margin, margin, margin, margin)
                // The order of addView sets the layout: the circular indicator sits left of the
                // text, and the horizontal bar sits below it.
                if (circularStyle) addView(progressBar)
                addView(messageView)
                if (!circularStyle) addView(progressBar)
                messageView?.apply {
                    // The cast holds only after addView, which gives the view default LinearLayout
                    // params from its parent; doing this earlier would find no params.
                    val params: LinearLayout.LayoutParams = layoutParams as LinearLayout.LayoutParams
                    params.leftMargin = if (circularStyle) dpToPx(16f) else 0
                    params.bottomMargin = if (circularStyle) 0 else dpToPx(16f)
                    layoutParams = params
                }
            })
        }.create()
    }

    private fun updateMessageView() {
        messageView?.text = message
    }

    private fun updateProgressView() {
        progressBar?.run {
            // Progress is a fraction scaled to max. For example, 0.42 with max 100 gives 42, and
            // 1.5 gives 150, which is clamped to 100.
            progress = (max * this@LoadingDialog.progress).toInt().coerceIn(0, max)
        }
    }
}
