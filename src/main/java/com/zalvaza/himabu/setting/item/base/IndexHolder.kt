/*
 * Holds a single read-only Int as a SettingItem and nothing more.
 */
package com.zalvaza.himabu.setting.item.base

class IndexHolder(val value: Int) : SettingItem
