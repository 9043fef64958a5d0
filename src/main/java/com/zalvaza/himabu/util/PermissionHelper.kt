/*
 * Requests runtime permission groups through RxPermissions, and the draw-over-apps permission
 * through the system settings screen, each with a confirmation dialog. requestPermissions reports
 * one combined result to its callback and, on denial, first offers a dialog that can open the
 * app's settings. checkOverlayPermission does nothing when overlays are already allowed; otherwise
 * it opens the overlay settings screen only if the dialog yields true. The nested filters pass a
 * Boolean through unchanged, and the error consumers drop dialog errors.
 */
package com.zalvaza.himabu.util

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity
import com.bralevio.himabuThai.R
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import jp.bralevio.android.utils.view.RxAlertDialog
import jp.bralevio.android.utils.view.IntentUtils as SettingsLauncher
import app.imageloader.ignoreResult

/**
 * 権限まわりをダイアログ付きで取得できる
 */
object PermissionHelper {

  /**
   * Each group pairs the permissions that are requested together with the message shown when they
   * are refused.
   */
  enum class PermissionGroup(val permissions: Array<String>, @StringRes val messageResId: Int) {
    MEDIA_CHOOSER(
        arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
        R.string.permission_no_permission_camera_or_storage),

    CALL_VOICE(arrayOf(Manifest.permission.RECORD_AUDIO), R.string.permission_no_permission_mic),

    CALL_VIDEO(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
        R.string.permission_no_permission_camera_or_mic)
  }

  fun checkOverlayPermission(context: Context) {
    if (!canDrawOverlays(context)) {
      requestOverlayPermission(context)
    }
  }

  fun requestPermissions(activity: FragmentActivity, type: PermissionGroup,
      onChecked: ((Boolean) -> Unit)) {
    // The spread sends the whole array as one request, so the callback gets a single Boolean for
    // the group, true only when every permission in it is granted; the denial dialog is started
    // before onChecked runs, and the subscription is not kept for disposal.
    RxPermissions(activity).request(* type.permissions)
        .subscribe(Consumer<Boolean> { granted ->
          if (!granted) showPermissionDeniedDialog(activity, type)
          onChecked(granted)
        }).ignoreResult()
  }

  fun canDrawOverlays(context: Context): Boolean {
    // Below API 23, drawing overlays needs no runtime grant, so this reports true.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      Settings.canDrawOverlays(context)
    } else true
  }

  private fun requestOverlayPermission(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return

    RxAlertDialog(context, messageRes = R.string.permission_ask_permission_draw_overlay,
        positiveRes = R.string.common_ok, negativeRes = R.string.common_cancel).toSingle()
        .filter(PermissionGrantedFilter)
        .subscribe(Consumer<Boolean> { startOverlaySettings(context) }, IgnoreErrorConsumer)
        .ignoreResult()
  }

  private fun startOverlaySettings(context: Context) {
    // The package URI opens the overlay settings screen at this app's own entry.
    context.startActivity(Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:" + context.packageName)
    ))
  }

  private fun showPermissionDeniedDialog(activity: FragmentActivity, type: PermissionGroup) {
    RxAlertDialog(activity, messageRes = type.messageResId,
        positiveRes = R.string.setting_title, negativeRes = R.string.common_cancel).toSingle()
        .filter(SettingsGrantedFilter)
        .subscribe(Consumer<Boolean> { SettingsLauncher.openAppSettings(activity) }, SettingsErrorConsumer).ignoreResult()
  }

  private object PermissionGrantedFilter : Predicate<Boolean> {
    override fun test(t: Boolean): Boolean = checkGranted(t)

    private fun checkGranted(granted: Boolean): Boolean {
      return granted
    }
  }

  private object SettingsGrantedFilter : Predicate<Boolean> {
    override fun test(t: Boolean): Boolean = checkGranted(t)

    private fun checkGranted(granted: Boolean): Boolean {
      return granted
    }
  }

  /**
   * Its empty body makes a dialog error end the chain silently rather than reach any other
   * handler.
   */
  private object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
    }
  }

  private object SettingsErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
    }
  }
}
