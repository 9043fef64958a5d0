package com.zalvaza.himabu.base

import android.content.Context
import androidx.annotation.StringRes
import com.bralevio.himabuThai.R
import io.reactivex.Single
import jp.bralevio.android.utils.view.RxAlertDialog

/**
 * A yes/no question. Each subscription to show() opens the dialog; "No", back or an outside touch
 * answer NO.
 */
class ConfirmDialog(
    private val context: Context,
    @StringRes private val messageRes: Int,
    @StringRes private val titleRes: Int = 0
) {

    enum class Answer {
        YES,
        NO
    }

    fun show(): Single<Answer> =
        RxAlertDialog(context, titleRes, messageRes, R.string.common_yes, R.string.common_no, cancelable = true)
            .toSingle()
            .map { if (it) Answer.YES else Answer.NO }
}
