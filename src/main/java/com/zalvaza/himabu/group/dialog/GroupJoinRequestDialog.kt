/*
 * Shows a confirmation alert for a group join request, whose first button either sends or cancels
 * the request depending on group.isPending. On success the result is handled on the main thread:
 * the group's pending flag is flipped, the button is relabelled and recoloured, and the group is
 * reported through onPendingStateChanged. The button view is captured only once the dialog is
 * shown, so labelling waits for that moment.
 */
package com.zalvaza.himabu.group.dialog

import app.imageloader.drawable.RoundedBackgroundDrawable
import android.app.Dialog
import android.view.View
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.common.dialog.SimpleAlertDialog
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.event.GroupJoinedEvent
import com.zalvaza.himabu.interactor.GroupInteractor
import com.zalvaza.himabu.model.Group
import io.reactivex.android.schedulers.AndroidSchedulers
import jp.bralevio.android.utils.view.DialogHolder
import jp.bralevio.android.utils.view.color as getColor
import de.greenrobot.event.EventBus

/**
 * 教室の参加申請を送る確認画面
 */
class GroupJoinRequestDialog(private val activity: BaseActivity,
                             private val groupInteractor: GroupInteractor,
                             private val group: Group,
                             private val onPendingStateChanged: (Group) -> Unit) : DialogHolder() {

    /**
     * Set in the show listener and null until then, so updateButtonLabel does nothing before the
     * dialog is shown.
     */
    private var actionView: TextView? = null

    /**
     * Picks cancel or send from the current isPending flag, so repeated taps alternate between the
     * two; each disposable is handed to the activity, which holds its lifetime.
     */
    private fun sendOrCancelRequest() {

        if (group.isPending) {
            val disposable = groupInteractor.cancelJoinRequest(group).observeOn(AndroidSchedulers.mainThread()).subscribe({
                // 承認待ちの状態を解除して、ボタンの表示を更新する
                group.isPending = false

                updateButtonLabel()

                onPendingStateChanged.invoke(group)
            }, {
                // Cancel failures go straight to the activity's error dialog, unlike send failures
                // below.
                activity.showErrorDialog(it)
            })

            activity.addDisposable(disposable)

        } else {
            val disposable = groupInteractor.sendJoinRequest(group).observeOn(AndroidSchedulers.mainThread()).subscribe({
                // イベントを発行する
                EventBus.getDefault().post(GroupJoinedEvent())

                // 承認待ちの状態にして、ボタンの表示を更新する
                group.isPending = true

                updateButtonLabel()

                onPendingStateChanged.invoke(group)
            }, {

                // アクティビティ側で処理されなかったエラーはダイアログで表示する
                val handled = activity.handleAgeVerificationError(it, group.topic.orEmpty())
                // The activity first tries to treat the error as an age verification problem,
                // using the group's topic or an empty string when it is null; only an unhandled
                // error reaches the generic dialog.
                if (!handled) {
                    activity.showErrorDialog(it)
                }

            })

            activity.addDisposable(disposable)
        }

    }

    /**
     * Pending shows the cancel label on a red background, otherwise the send label on the primary
     * colour; the text colour is the same in both cases.
     */
    private fun updateButtonLabel() {
        val label = actionView ?: return

        label.visibility = View.VISIBLE

        label.setTextColor(label.getColor(R.color.text_1_on_dark))
        label.setText(
                if (group.isPending) R.string.group_join_request_cancel
                else R.string.group_join_request_send
        )

        // ボタンの背景を更新（色付け）
        label.background = RoundedBackgroundDrawable(
                label.resources,
                if (group.isPending) R.color.button_bg_red else R.color.primary)
    }

    override fun createDialog(): Dialog {

        // No first-button text is passed here, because updateButtonLabel supplies it once the
        // dialog is shown.
        return SimpleAlertDialog(activity,
                title = R.string.group_join_request_title,
                description = R.string.group_join_request_description,
                imageResId = R.drawable.img_alert_group_join_request,
                secondActionButtonText = R.string.common_not_now,
                onFirstActionButtonClick = {

                    // ダイアログは閉じずにボタンの表示を更新する

                    sendOrCancelRequest()

                    false
                })

                .apply {
                    setOnShowListener {
                        // Looked up on show and labelled at once, so the button matches isPending
                        // when the dialog opens.
                        actionView = findViewById<TextView>(ViewIdResources.buttonAction1)
                        updateButtonLabel()
                    }
                }

    }
}
