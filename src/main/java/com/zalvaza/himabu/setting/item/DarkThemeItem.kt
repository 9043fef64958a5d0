package com.zalvaza.himabu.setting.item

import android.content.Context
import com.zalvaza.himabu.base.ThemeModeController
import com.zalvaza.himabu.setting.item.base.SwitchBinder

class DarkThemeItem(
    titleTextId: Int,
    iconId: Int,
) : SwitchBinder(
    titleTextId = titleTextId,
    iconId = iconId
) {
    // Resolved from the Koin container on first access
    private val darkTheme: ThemeModeController by lazy {
        getKoin().a().a(o.a.b.d.d_2("", ThemeModeController::class, null, o.a.b.e.b.a()))
    }

    override fun onCheckedChanged(context: Context, checked: Boolean) {
        // Unchecking always sets NO, never any other mode.
        darkTheme.mode = if (checked) ThemeModeController.ThemeMode.YES else ThemeModeController.ThemeMode.NO
    }

    override fun refresh() {
        switchView?.isEnabled = true
        // Shows checked only for YES; any other mode reads as off.
        switchView?.isChecked = darkTheme.mode == ThemeModeController.ThemeMode.YES
    }
}
