/*
 * Builds the app-wide settings screen as a list of rows that the SettingsActivity base class shows
 * through getItems. Each row pairs a string and an icon resource with an item class. The
 * ActivityItem rows open other settings screens, and the remaining rows come from their own item
 * classes. The injected EditorState is passed only to the video playback row.
 */
package com.zalvaza.himabu.setting.activity

import android.os.Bundle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.SettingsActivity
import com.zalvaza.himabu.setting.item.ActivityItem
import com.zalvaza.himabu.setting.item.DarkThemeItem
import com.zalvaza.himabu.setting.item.EffectSoundItem
import com.zalvaza.himabu.setting.item.ImageAutoDeleteItem
import com.zalvaza.himabu.setting.item.LessDataModeItem
import com.zalvaza.himabu.setting.item.SameFontColorItem
import com.zalvaza.himabu.setting.item.SameFontSizeItem
import com.zalvaza.himabu.setting.item.VideoPlaybackItem
import com.zalvaza.himabu.setting.item.base.SettingItem
import com.zalvaza.himabu.video.EditorState
import org.koin.android.ext.android.inject

/** アプリの設定 */
class AppSettingActivity : SettingsActivity() {

  /**
   * Koin's inject is lazy, so EditorState is resolved on first read, which is when getItems builds
   * the video playback row.
   */
  private val videoPlayback: EditorState by inject()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The title is a string resource, so it follows the app's current locale.
    setTitle(R.string.setting_title_app)
  }

  /**
   * The rows are built anew on each call. Only the dark theme row depends on runtime state.
   */
  override fun getItems(): List<SettingItem> {
    // listOfNotNull drops the dark theme row when darkTheme.isDarkThemeSupported is false, so
    // unsupported devices never see it. Every other row is always present.
    return listOfNotNull(
        ActivityItem(
            AppIconSettingActivity::class.java,
            R.string.app_icon_title,
            R.drawable.ic_crown
        ),
        ActivityItem(
            LanguageSettingActivity::class.java,
            R.string.setting_language,
            R.drawable.ic_language
        ),
        DarkThemeItem(R.string.setting_dark_theme, R.drawable.ic_night)
            .takeIf { darkTheme.isDarkThemeSupported },
        SameFontSizeItem(
            R.string.setting_same_font_size,
            R.drawable.ic_texts
        ),
        SameFontColorItem(
            R.string.setting_same_font_color,
            R.drawable.ic_text
        ),
        EffectSoundItem(
            R.string.setting_effect_sound,
            R.drawable.ic_music
        ),
        LessDataModeItem(
            R.string.setting_less_data_mode,
            R.drawable.ic_wifi_down
        ),
        VideoPlaybackItem(
            videoPlayback,
            R.string.setting_video_auto_play,
            R.drawable.ic_video_camera
        ),
        ImageAutoDeleteItem(
            R.string.setting_message_image_auto_delete,
            R.drawable.ic_image
        )
    )
  }
}
