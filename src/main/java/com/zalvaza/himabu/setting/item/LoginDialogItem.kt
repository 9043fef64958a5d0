/*
 * Settings row that opens LoginDialog with the users the server returns for this device's Android
 * ID. A click calls api.getUsersFromUuid on the IO scheduler and handles the reply on the main
 * thread. The request is tied to the SettingsActivity through addDisposable. On success the
 * current user is removed from the list before it goes to the dialog; on failure the dialog opens
 * with an empty list. Either way the user sees the dialog.
 */
package com.zalvaza.himabu.setting.item

import android.content.Context
import com.zalvaza.himabu.account.dialog.LoginDialog
import com.zalvaza.himabu.api.response.GetUsersResponse
import com.zalvaza.himabu.base2.SettingsActivity
import com.zalvaza.himabu.setting.item.base.SettingItem2
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * ログインダイアログを表示するアイテム
 */
class LoginDialogItem(title: Int, image: Int) : SettingItem2(title, image) {

    override fun onClick(context: Context) {
        // A click from any context other than SettingsActivity does nothing.
        val settingsActivity = context as? SettingsActivity ?: return
        val d = api
                .getUsersFromUuid(device.androidId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(UsersLoadedHandler(settingsActivity, this),
                        UsersErrorHandler(settingsActivity))
        settingsActivity.addDisposable(d)
    }

    private class UsersLoadedHandler(private val settingsActivity: SettingsActivity, private val item: LoginDialogItem) : Consumer<GetUsersResponse> {
        override fun accept(response: GetUsersResponse) {
            // ログイン中のユーザを除いて最大9件
            val list = response.users
                    .filterNot { u -> u == item.account.currentUser }
                    .take(9)
            val dialog = LoginDialog.newInstance(list)
            dialog.show(settingsActivity.supportFragmentManager, "login_dialog")
        }
    }

    /**
     * Any failure still opens the dialog, just with no accounts to pick.
     */
    private class UsersErrorHandler(private val settingsActivity: SettingsActivity) : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            val dialog = LoginDialog.newInstance(emptyList())
            dialog.show(settingsActivity.supportFragmentManager, "login_dialog")
        }
    }

    companion object
}
