package com.zalvaza.himabu.setting.item

import android.content.Context
import com.zalvaza.himabu.api.response.GetUserResponse
import com.zalvaza.himabu.base2.SettingsActivity
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.setting.item.base.SwitchBinder
import io.reactivex.Maybe

/**
 * A switch for one flag of the server's user record, in the way of PhoneSwitchItem: [update] sends
 * the new value, [isOn] reads it back from the current user.
 */
abstract class UserFlagSwitchItem(titleTextId: Int) : SwitchBinder(titleTextId = titleTextId) {

    protected abstract fun update(enabled: Boolean): Maybe<GetUserResponse>

    protected abstract fun isOn(user: User): Boolean

    /**
     * The context must be a SettingsActivity or the cast below throws. Success or failure, the
     * switch is re-synced with the refreshed user afterwards.
     */
    override fun onCheckedChanged(context: Context, checked: Boolean) {
        val disposable = update(checked)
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

        // With no user loaded the switch is disabled and shown off.
        switchView?.isEnabled = user != null
        switchView?.isChecked = user != null && isOn(user)
    }
}
