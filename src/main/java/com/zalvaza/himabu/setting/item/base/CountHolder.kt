/*
 * Carries one immutable Int value as a SettingItem, adding no behavior.
 */
package com.zalvaza.himabu.setting.item.base

class CountHolder(val value: Int) : SettingItem
