/*
 * Tests the app settings screen, reached from the home menu through SettingActivity, by tapping
 * each switch and then asking the code that reads that preference how it behaves now:
 * PostTextStyler, SoundPlayer's media player, EditorState, AppPreferences and AppCompat's night
 * mode. A second test picks Thai on the language screen and checks that the stored language is
 * applied once the settings screen comes back. The @After method resets the process-wide default
 * night mode, which the dark theme switch changes.
 */
package com.zalvaza.himabu.setting

import android.media.MediaPlayer
import android.util.TypedValue
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.call.press
import com.zalvaza.himabu.main.MainActivity
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.post.customview.PostTextStyler
import com.zalvaza.himabu.setting.activity.AppSettingActivity
import com.zalvaza.himabu.setting.activity.LanguageSettingActivity
import com.zalvaza.himabu.setting.activity.SettingActivity
import com.zalvaza.himabu.util.SoundPlayer
import com.zalvaza.himabu.video.EditorState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.Locale

/** L1 and L3: the app preferences' switches and the language, reached from the home menu. */
class AppSettingsJobTest : AppTest() {

    /** Back to the night mode the app applies by default (AppPreferences.darkThemeMode NO), which outlives the test. */
    @After
    fun defaultTheme() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

    /**
     * Logs in a new account and opens Settings, then the app settings; returns both controllers so
     * a test can pause and resume the settings screen.
     */
    private fun openAppSettings() = run {
        val (user, token) = server.createAccount("Bee", "device-app-settings")
        get<AccountManager>().login(user.id, token)
        tapMenuItem(launch(MainActivity::class.java), R.string.setting_title)
        val settings = opened(SettingActivity::class.java)
        tapSettingRow(settings.get(), R.string.setting_title_app)
        settings to opened(AppSettingActivity::class.java)
    }

    /**
     * The switch in the setting row titled [title]; throws if no such row is shown.
     */
    private fun switchOf(screen: AppSettingActivity, title: Int): SwitchCompat =
        settingRow(screen, title)!!.findViewById(R.id.switchSwitch)

    @Test
    fun eachSwitchWritesItsPreferenceAndItsReaderFollows() {
        val (_, controller) = openAppSettings()
        val screen = controller.get()
        val prefs = get<AppPreferences>()
        // A post with font size 2 and color 1 is styled before any switch, so its size and color
        // can be compared afterwards.
        val post = Post(text = "hello", fontSize = 2, color = 1)
        val styled = TextView(screen).also { PostTextStyler.apply(it, post, false, prefs) }
        val sizeBefore = styled.textSize
        val colorBefore = styled.currentTextColor
        // Reads SoundPlayer's private mediaPlayer field by reflection so the shadow player's state
        // can be checked.
        val player = SoundPlayer::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }
            .get(get<SoundPlayer>()) as MediaPlayer

        tap(switchOf(screen, R.string.setting_same_font_size))
        tap(switchOf(screen, R.string.setting_same_font_color))
        PostTextStyler.apply(styled, post, false, prefs)
        // With same font size and same color on, the post is styled at 14sp, smaller than its size
        // 2 style, and in another color.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, screen.resources.displayMetrics), styled.textSize, 0.01f)
        assertTrue(sizeBefore > styled.textSize)
        assertNotEquals(colorBefore, styled.currentTextColor)

        // Effect sound off: playing leaves the player idle. Switched back on, the same effect
        // starts it.
        tap(switchOf(screen, R.string.setting_effect_sound))
        get<SoundPlayer>().play(SoundPlayer.SoundEffect.Follow)
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).state)
        tap(switchOf(screen, R.string.setting_effect_sound))
        get<SoundPlayer>().play(SoundPlayer.SoundEffect.Follow)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).state)

        tap(switchOf(screen, R.string.setting_video_auto_play))
        // Video autoplay off means the editor state refuses to play.
        assertFalse(get<EditorState>().canPlay())
        tap(switchOf(screen, R.string.setting_less_data_mode))
        tap(switchOf(screen, R.string.setting_message_image_auto_delete))
        // Each tap flips its switch: less data mode turns on and message image auto delete turns
        // off.
        assertTrue(prefs.lessDataModeSettingEnabled)
        assertFalse(prefs.messageImageAutoDeleteSettingEnabled)

        tap(switchOf(screen, R.string.setting_dark_theme))
        // Dark theme sets the default night mode to yes, and after pause and resume the switch
        // still reads checked.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        controller.pause().resume()
        assertTrue(switchOf(controller.get(), R.string.setting_dark_theme).isChecked)
    }

    @Test
    fun aChosenLanguageIsStoredAndScreensAreRecreatedInIt() {
        val (settings, controller) = openAppSettings()
        tapSettingRow(controller.get(), R.string.setting_language)
        val languages = opened(LanguageSettingActivity::class.java).get()
        val list = languages.findViewById<RecyclerView>(ViewIdResources.recyclerView)
        val thai = Locale("th")
        // The Thai row is the one whose radio button shows Thai's language name written in Thai.
        press(list.children.first { it.findViewById<RadioButton>(ViewIdResources.radioButton).text == thai.getDisplayLanguage(thai) })
        tapMenuItem(languages, R.string.common_apply)

        // Applying finishes the language screen and stores th as the app language.
        assertTrue(languages.isFinishing)
        assertEquals("th", get<AppPreferences>().appLanguage)
        // Pausing and resuming the settings screen recreates it: the controller then holds another
        // instance, whose resources use the th locale.
        val before = settings.get()
        settings.pause().resume()
        idle()
        assertNotSame(before, settings.get())
        assertEquals("th", settings.get().resources.configuration.locales[0].language)
    }
}
