/*
 * Builds a theme color preview screen entirely in code. It is a scrolling column that shows
 * surface colors, a divider, a border, text, icon and badge colors, and every follow button state.
 * onCreate adds the views in that order from the color tables below. Those tables are property
 * initializers, so they are ready before onCreate runs. The options menu switches between dark and
 * light theme, so the same screen can be checked in both.
 */
package com.zalvaza.himabu.util

import app.imageloader.drawable.RoundedBackgroundDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.text.bold
import androidx.core.view.plusAssign
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base.ThemeModeController
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.ui.viewholder.FollowButton
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.color as getColor
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.lazyNone
import jp.bralevio.android.utils.view.setLeftIcon

class ColorTestActivity : BaseActivity() {

  /**
   * Each read builds a new params object with 4dp margins, so no two rows share one instance.
   */
  private val rowLayoutParams: LinearLayout.LayoutParams
    get() {
      val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
      val m = dpToPx(4f)
      lp.setMargins(m, m, m, m)
      return lp
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val viewContent by lazyNone {
      ScrollView(this).apply {
        val dp16 = dpToPx(16f)
        setPadding(dp16, dp16, dp16, dp16)
        setBackgroundResource(R.color.bg)
      }
    }
    // A ScrollView accepts only one direct child, so every row goes into this vertical column.
    val main = LinearLayout(this).also {
      it.orientation = LinearLayout.VERTICAL
      val dp8 = it.dpToPx(8f)
      it.setPadding(dp8, dp8, dp8, dp8)
      it.setBackgroundResource(R.color.surface)
    }
    viewContent.addView(main)
    setContentView(viewContent)

    val surfaceText = TextView(this).also {
      it.text = "surface"
      it.gravity = Gravity.CENTER
      val dp16 = it.dpToPx(16f)
      it.setPadding(dp16, dp16, dp16, dp16)
    }
    main += surfaceText

    val contrastText = TextView(this).also {
      it.text = "surface_contrast"
      it.gravity = Gravity.CENTER
      val dp16 = it.dpToPx(16f)
      it.setPadding(dp16, dp16, dp16, dp16)
      it.setBackgroundResource(R.color.surface_contrast)
    }
    main += contrastText
    // The empty label acts as a 16dp-padded spacer before the divider.
    main += TextView(this).also {
      it.text = ""
      val dp16 = it.dpToPx(16f)
      it.setPadding(dp16, dp16, dp16, dp16)
    }

    main += View(this).also {
      it.setBackgroundColor(it.getColor(R.color.divider))
      // The line spans the full width and is 1dp tall.
      it.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, it.dpToPx(1f))
    }
    main += TextView(this).also {
      val dp12 = it.dpToPx(12f)
      it.setPadding(dp12, dp12, dp12, dp12)
      it.gravity = Gravity.CENTER
      it.text = "^ divider ^"
    }

    main += TextView(this).also {
      it.layoutParams = rowLayoutParams
      val dp12 = it.dpToPx(12f)
      it.setPadding(dp12, dp12, dp12, dp12)
      it.text = "border"
      // A transparent fill with a 1.0-wide stroke shows only the border color.
      it.background = RoundedBackgroundDrawable(
        it.resources,
        com.bralevio.webrtclib.R.color.transparent,
        strokeColor = R.color.border,
        strokeWidth = 1.0F
      )
    }

    textColors.forEach { (color, name) ->
      main += TextView(this).also {
        it.layoutParams = rowLayoutParams
        it.setTextColor(it.getColor(color))
        // The name is in regular weight and is followed by a bold sample, so each color is seen in
        // both weights.
        it.text = SpannableStringBuilder()
            .append(name)
            .append(" ")
            .bold { append("bold") }
      }
    }

    iconColors.forEach { (color, name) ->
      main += TextView(this).also {
        it.layoutParams = rowLayoutParams
        // The label stays text_1, and only the eye icon takes the listed color.
        it.setTextColor(it.getColor(R.color.text_1))
        it.setLeftIcon(R.drawable.ic_eye, color)
        it.compoundDrawablePadding = it.dpToPx(8f)
        it.text = name
      }
    }


    badgeColors.forEach { (color, name) ->
      main += TextView(this).also {
        it.layoutParams = rowLayoutParams
        val dp8 = it.dpToPx(8f)
        it.setPadding(dp8, dp8, dp8, dp8)
        // The badge color fills the rounded background behind text_1 text.
        it.background = RoundedBackgroundDrawable(it.resources, color)
        it.setTextColor(it.getColor(R.color.text_1))
        it.text = name
      }
    }

    // One inflated button is added per FollowState, each fixed to that state with a click handler
    // that does nothing.
    enumValues<FollowButton.FollowState>().forEach { state ->
      main += View.inflate(this, R.layout.part_action_button, null).apply {
        layoutParams = rowLayoutParams
        FollowButton(this, false, onClick = {}).setState(state)
      }
    }
  }

  /**
   * Each entry pairs a color resource with the label shown beside it.
   */
  private val textColors = listOf(
    R.color.text_1 to "text_1",
    R.color.text_2 to "text_2",
    R.color.text_3 to "text_3",
    R.color.text_4 to "text_4",
    R.color.text_blue to "text_blue",
    R.color.text_brown_on_yellow to "text_brown_on_yellow",
    R.color.text_green to "text_green",
    R.color.text_dark_blue to "text_dark_blue",
    R.color.text_red to "text_red",
    R.color.text_yellow to "text_yellow"
  )

  private val iconColors = listOf(
    R.color.ic_1 to "ic_1",
    R.color.ic_2 to "ic_2",
    R.color.ic_3 to "ic_3",
    R.color.ic_blue to "ic_blue",
    R.color.ic_blue_grey to "ic_blue_grey",
    R.color.ic_dark_blue_grey to "ic_dark_blue_grey",
    R.color.ic_green to "ic_green",
    R.color.ic_light_green to "ic_light_green",
    R.color.ic_orange to "ic_orange",
    R.color.ic_red to "ic_red",
    R.color.ic_dark_yellow to "ic_yellow"
  )

  private val badgeColors = listOf(
    R.color.badge_bg_blue to "badge_bg_blue",
    R.color.badge_bg_dark_yellow to "badge_bg_dark_yellow",
    R.color.badge_bg_light_blue to "badge_bg_light_blue",
    R.color.badge_bg_yellow to "badge_bg_yellow"
  )


  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menu?.let {
      it.addMenuItem(getString(R.string.setting_dark_theme), MenuItem.SHOW_AS_ACTION_ALWAYS) {
        // YES switches to NO, and any other mode, including NO, switches to YES.
        darkTheme.setMode(when (darkTheme.mode) {
          ThemeModeController.ThemeMode.YES -> ThemeModeController.ThemeMode.NO
          else -> ThemeModeController.ThemeMode.YES
        })
      }?.icon = getTintedDrawable(R.drawable.ic_eye, R.color.ic_1)
    }
    // Returning true lets the menu be displayed.
    return true
  }

}
