/*
 * Binds the follow-approval switch to the user's isPrivate flag: UserFlagSwitchItem subscribes to
 * update when the switch is tapped and reads isOn whenever it refreshes the row.
 */
package com.zalvaza.himabu.setting.item

import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.model.realm.User

/**
 * フォローを承認制にする（非公開アカウント）設定。値はサーバーのユーザー情報 (isPrivate) に持つ。
 */
class FollowSwitchItem(
    private val userInteractor: AccountRepository,
    titleTextId: Int
) : UserFlagSwitchItem(titleTextId) {

    override fun update(enabled: Boolean) = userInteractor.setProfilePrivate(enabled = enabled)

    override fun isOn(user: User) = user.isPrivate
}
