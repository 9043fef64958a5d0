package com.zalvaza.himabu.setting.item

import android.content.Context
import com.zalvaza.himabu.api.response.GetUserResponse
import com.zalvaza.himabu.base2.SettingsActivity
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.setting.item.base.SwitchBinder

/**
 * 相互フォローの相手とだけチャットする設定。値はサーバーのユーザー情報 (mutualChat) に持つ。
 */
class MutualChatSwitchItem(
    private val userInteractor: AccountRepository,
    titleTextId: Int
) : SwitchBinder(
    titleTextId = titleTextId
) {

    /**
     * The context must be a SettingsActivity or the cast below throws. Success or failure, the
     * switch is re-synced with the refreshed user afterwards.
     */
    override fun onCheckedChanged(context: Context, checked: Boolean) {
        val disposable = userInteractor.setMutualChatEnable(enabled = checked)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .doFinally(io.reactivex.functions.Action { attachListener(context) })
            .subscribe(
                io.reactivex.functions.Consumer<GetUserResponse> { },

                io.reactivex.functions.Consumer<Throwable> { }
            )

        (context as SettingsActivity).addDisposable(disposable)
    }

    override fun refresh() {
        val user = account.currentUser

        // With no user loaded the switch is disabled and shown off.
        switchView?.isEnabled = user != null
        switchView?.isChecked = user?.mutualChat == true
    }
}
