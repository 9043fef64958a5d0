/*
 * A switch row that maps its checked state onto ThemeModeController: checked sets mode YES, and
 * unchecked sets NO.
 */
package com.zalvaza.himabu.setting.item

import android.content.Context
import com.zalvaza.himabu.base.ThemeModeController
import com.zalvaza.himabu.setting.item.base.SwitchBinder
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.emptyParameterDefinition

class DarkThemeItem(
    titleTextId: Int,
    iconId: Int,
) : SwitchBinder(
    titleTextId = titleTextId,
    iconId = iconId
) {
    // Resolved from the Koin container on first access
    private val darkTheme: ThemeModeController by lazy {
        getKoin().instanceRegistry.resolve(InstanceRequest("", ThemeModeController::class, null, emptyParameterDefinition()))
    }

    override fun onCheckedChanged(context: Context, checked: Boolean) {
        darkTheme.setMode(if (checked) ThemeModeController.ThemeMode.YES else ThemeModeController.ThemeMode.NO)
    }

    override fun refresh() {
        // The switch is always enabled, since this setting needs no signed-in user.
        switchView?.isEnabled = true
        // Any mode other than YES shows as unchecked, so a mode that is neither YES nor NO also
        // reads as off here.
        switchView?.isChecked = darkTheme.mode == ThemeModeController.ThemeMode.YES
    }
}
