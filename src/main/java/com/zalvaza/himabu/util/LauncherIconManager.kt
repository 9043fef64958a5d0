/*
 * Switches which launcher entry point of the app is active by toggling component enabled states.
 * LauncherIcon lists each selectable component with its label and icon. enableComponent disables
 * every listed component and then enables the requested one, so the requested one is the only one
 * left explicitly enabled among them. All changes pass DONT_KILL_APP so the running process keeps
 * going.
 */
package com.zalvaza.himabu.util

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.bralevio.himabuThai.R

object LauncherIconManager {

  enum class LauncherIcon(
    val componentName: String,
    @StringRes val labelResId: Int,
    @DrawableRes val iconResId: Int
  ) {
    AppIconNormal(
      "com.zalvaza.himabu.launcher_normal",
      R.string.app_icon_normal,
      R.drawable.ic_launcher_normal
    ),
    /**
     * This shares its component with AppIconNormal and differs only in its icon, so enabling
     * either turns on the same entry point.
     */
    AppIconNormalJapan(
      "com.zalvaza.himabu.launcher_normal",
      R.string.app_icon_normal,
      R.drawable.ic_launcher_normal_ja
    ),
    AppIconVip1(
      "com.zalvaza.himabu.launcher_vip",
      R.string.app_icon_vip_1,
      R.drawable.ic_launcher_vip_1
    ),
    AppIconVip2(
      "com.zalvaza.himabu.launcher_vip_2",
      R.string.app_icon_vip_2,
      R.drawable.ic_launcher_vip_2
    ),
    AppIconVip3(
      "com.zalvaza.himabu.launcher_vip_3",
      R.string.app_icon_vip_3,
      R.drawable.ic_launcher_vip_3
    ),
    AppIconVip4(
      "com.zalvaza.himabu.launcher_vip_4",
      R.string.app_icon_vip_4,
      R.drawable.ic_launcher_vip_4
    ),
    AppIconVip5(
      "com.zalvaza.himabu.launcher_vip_5",
      R.string.app_icon_vip_5,
      R.drawable.ic_launcher_vip_5
    ),
    AppIconVip6(
      "com.zalvaza.himabu.launcher_vip_6",
      R.string.app_icon_vip_6,
      R.drawable.ic_launcher_vip_6
    ),
  }

  private fun Context.disableComponent(classPath: String) {
    // The manifest enables launcher_normal by default, so a component is left alone only once it
    // is explicitly disabled.
    val state = packageManager.getComponentEnabledSetting(ComponentName(this, classPath))
    if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) return
    packageManager.setComponentEnabledSetting(
      ComponentName(this, classPath),
      PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
      PackageManager.DONT_KILL_APP
    )
  }

  fun isComponentEnabled(context: Context, componentNameString: String): Boolean {
    // Only an explicit ENABLED state counts, and the manifest default reads as not enabled, so a
    // component enabled only by default still goes through the switch below.
    return context.packageManager.getComponentEnabledSetting(
      ComponentName(context, componentNameString)
    ) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
  }

  fun enableComponent(context: Context, componentNameString: String) {
    if (isComponentEnabled(context, componentNameString)) return
    // disable all
    LauncherIcon.values().forEach {
      context.disableComponent(it.componentName)
    }

    // The target is enabled last, so if it is in the list, the disable pass above does not leave
    // it off.
    context.packageManager.setComponentEnabledSetting(
      ComponentName(context, componentNameString),
      PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
      PackageManager.DONT_KILL_APP
    )
  }
}
