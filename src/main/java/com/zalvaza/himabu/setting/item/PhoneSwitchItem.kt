/*
 * A switch row that sends the phone-on setting to AccountRepository when toggled and shows the
 * current user's phoneOn value on refresh. The update runs on the io scheduler with results on the
 * main thread, and doFinally puts the listener back after success or error. Errors open the
 * SettingsActivity error dialog, and the subscription is handed to that activity.
 */
package com.zalvaza.himabu.setting.item

import android.content.Context
import com.zalvaza.himabu.api.response.GetUserResponse
import com.zalvaza.himabu.base2.SettingsActivity
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.setting.item.base.SwitchBinder

class PhoneSwitchItem(
    private val userInteractor: AccountRepository,
    titleTextId: Int
) : SwitchBinder(
    titleTextId = titleTextId
) {

    override fun onCheckedChanged(context: Context, checked: Boolean) {
        val disposable = userInteractor.setPhoneOn(enabled = checked)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .doFinally(io.reactivex.functions.Action { attachListener(context) })
            .subscribe(
                io.reactivex.functions.Consumer<GetUserResponse> { },

                io.reactivex.functions.Consumer<Throwable> { (context as SettingsActivity).showErrorDialog(it) }
            )

        (context as SettingsActivity).addDisposable(disposable)
    }

    override fun refresh() {
        val user = account.currentUser

        switchView?.isEnabled = user != null
        // Both a null user and a false phoneOn leave the switch unchecked.
        switchView?.isChecked = user?.phoneOn == true
    }
}
