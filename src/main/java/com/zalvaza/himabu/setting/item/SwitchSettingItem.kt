package com.zalvaza.himabu.setting.item

import android.content.Context
import com.zalvaza.himabu.base2.SettingsActivity
import com.zalvaza.himabu.setting.item.base.SwitchBinder
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * サーバー側の通知・プライバシー設定1つ分のスイッチ。
 *
 * key はサーバーの設定名 (setNotificationEnable の mode、例: "like", "privacy_mode")、enabled は
 * 画面を組んだときにサーバーから読んだ値。
 */
class SwitchSettingItem(
    private val key: String,
    private var enabled: Boolean,
    titleTextId: Int,
    iconId: Int = 0
) : SwitchBinder(
    titleTextId = titleTextId,
    iconId = iconId
) {

    /**
     * The context must be a SettingsActivity or the cast below throws. The stored value changes
     * only when the server accepts it; either way the switch is re-synced afterwards, so a failed
     * request flips it back.
     */
    override fun onCheckedChanged(context: Context, isChecked: Boolean) {
        val disposable = api.setNotificationEnable(key, if (isChecked) 1 else 0)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { attachListener(context) }
            .subscribe(Action { enabled = isChecked }, IgnoreErrorConsumer)

        (context as SettingsActivity).addDisposable(disposable)
    }

    override fun refresh() {
        switchView?.isEnabled = true
        switchView?.isChecked = enabled
    }

    /**
     * Errors are dropped without a message; the switch shows the last accepted value again.
     */
    private object IgnoreErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {}
    }
}
