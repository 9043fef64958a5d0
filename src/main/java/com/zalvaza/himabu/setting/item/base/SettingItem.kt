package com.zalvaza.himabu.setting.item.base

/**
 * 設定画面の1行。SettingsActivity は型を見て描画方法を決める
 * (CountHolder: 見出し, IndexHolder: 説明文, SettingItem2: アクション行, SwitchBinder: スイッチ行,
 * AccountAwareView: 独自のビュー)。
 */
interface SettingItem
