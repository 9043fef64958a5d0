/*
 * Binds the mutual-follow-only chat switch to the user's mutualChat flag: UserFlagSwitchItem
 * subscribes to update when the switch is tapped and reads isOn on each refresh.
 */
package com.zalvaza.himabu.setting.item

import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.model.realm.User

/**
 * 相互フォローの相手とだけチャットする設定。値はサーバーのユーザー情報 (mutualChat) に持つ。
 */
class MutualChatSwitchItem(
    private val userInteractor: AccountRepository,
    titleTextId: Int
) : UserFlagSwitchItem(titleTextId) {

    override fun update(enabled: Boolean) = userInteractor.setMutualChatEnable(enabled = enabled)

    override fun isOn(user: User) = user.mutualChat
}
