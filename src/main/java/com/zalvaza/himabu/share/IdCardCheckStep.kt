/*
 * Shows a bottom sheet with a Twitter button and a LINE button, plus a title and message given as
 * resource ids. A tap shares the given content through ShareController. When the result is true,
 * it calls onSnsShareSuccess and then dismisses the sheet. A false result or an error leaves the
 * sheet open.
 */
package com.zalvaza.himabu.share

import android.app.Dialog
import android.widget.ImageView
import android.widget.TextView
import app.imageloader.drawable.RoundedBackgroundDrawable as BackgroundDrawable
import app.imageloader.ignoreResult
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.linesdk.switchmap.SnsLoginActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import jp.bralevio.android.utils.view.DialogHolder
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener

class IdCardCheckStep(
    private val activity: SnsLoginActivity,
    private val snsShare: ShareController,
    private val title: Int,
    private val message: Int,
    private val share: ShareContent,
    private val onSnsShareSuccess: () -> Unit
) :
    DialogHolder() {

    public override fun createDialog(): Dialog {
        val dialog = BottomSheetDialog(activity, R.style.BottomSheetDialogCorner)
        dialog.setContentView(R.layout.dialog_sns_share)
        dialog.window?.setBackgroundDrawableResource(R.color.transparent)

        // The !! means dialog_sns_share must contain each of these views; a missing one throws
        // when the dialog is created.
        dialog.findViewById<ImageView>(R.id.imageTwitter)!!.run {
            background = BackgroundDrawable(resources, R.color.brand_twitter_blue)
            setOnThrottledClickListener { shareTo(SnsApp.TWITTER) }
        }

        dialog.findViewById<ImageView>(R.id.imageLine)!!.run {
            background = BackgroundDrawable(activity.resources, R.color.brand_line_green)
            setOnThrottledClickListener { shareTo(SnsApp.LINE) }
        }

        dialog.findViewById<TextView>(R.id.textTitle)!!.setText(title)
        dialog.findViewById<TextView>(R.id.textDescription)!!.setText(message)

        return dialog
    }

    private fun shareTo(sns: SnsApp) {
        snsShare.shareToSns(activity, sns, share)
            .observeOn(AndroidSchedulers.mainThread())
            .filter { it } // success
            .subscribe({
                onSnsShareSuccess()
                dismissDialog()
            }, {})
            .run { ignoreResult("addDisposable doesn't work because cleanDisposable will be called onResume") }
    }
}
