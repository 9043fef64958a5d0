/*
 * Creates a rounded, diagonal two-color gradient whose colors come from a numbered preset, with
 * presets 1 to 7 defined and every other number, including 0 or negatives, mapped to a fallback
 * pair.
 */
package com.zalvaza.himabu.post.customview

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import jp.bralevio.android.utils.view.dpToPx

class GradientPresetDrawable(context: Context, preset: Int) :
    GradientDrawable(Orientation.BL_TR,
        getPresetColors(preset)) {

  /**
   * Converts 5 dp to pixels for the current display density, so the rounding keeps the same
   * physical size on every screen.
   */
  init {
    // Apply default corner radius
    cornerRadius = context.dpToPx(5f).toFloat()
  }

  companion object {
    /**
     * Lives in the companion because it runs inside the supertype constructor call, where no
     * instance member can be used yet. Presets 5 and 7 repeat one color, so they draw as a flat
     * fill.
     */
    private fun getPresetColors(preset: Int) = when (preset) {
      1 -> intArrayOf(
          Color.parseColor("#E45FFD"),
          Color.parseColor("#809AE8"))
      2 -> intArrayOf(
          Color.parseColor("#E36C6C"),
          Color.parseColor("#DC9C35"))
      3 -> intArrayOf(
          Color.parseColor("#6CE3C0"),
          Color.parseColor("#62CC7D"))
      4 -> intArrayOf(
          Color.parseColor("#EFB94C"),
          Color.parseColor("#F884F3"))
      5 -> intArrayOf(
          Color.parseColor("#5F8FD8"),
          Color.parseColor("#5F8FD8"))
      6 -> intArrayOf(
          Color.parseColor("#88E3A3"),
          Color.parseColor("#5CB0EA"))
      7 -> intArrayOf(
          Color.parseColor("#606672"),
          Color.parseColor("#606672")
      )
      else -> intArrayOf(
          Color.parseColor("#FFFFFF"),
          Color.parseColor("#FFFFFF"))
    }
  }
}
