/*
 * Plays short bundled sound effects through one shared MediaPlayer when the user's effect-sound
 * preference is on. Each play opens the raw resource's file descriptor, stops any sound still
 * playing, then resets and prepares the player with that resource's byte range and starts it. The
 * descriptor is closed whether setup succeeded or not. An IOException is logged, not thrown.
 */
package com.zalvaza.himabu.util

import android.content.res.Resources
import android.media.AudioManager
import android.media.MediaPlayer
import android.util.Log
import androidx.annotation.RawRes
import app.qr.util.LogConfig
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import java.io.IOException

class SoundPlayer(
        private val resources: Resources,
        private val prefs: AppPreferences
) {
    /**
     * This player is reused across calls, so a new effect cuts off the one before it.
     */
    private val mediaPlayer = MediaPlayer()

    enum class SoundEffect(@RawRes val rawResId: Int) {
        Refresh(R.raw.effect_refresh),
        SendPost(R.raw.effect_send_post),
        SendMessage(R.raw.effect_send_message),
        Follow(R.raw.effect_follow),
        Hima(R.raw.effect_hima),
        PostCallVideo(R.raw.effect_send_post),
        PostCallVoice(R.raw.effect_post_call_voice),
        PostLike(R.raw.effect_post_like),
        PostRepost(R.raw.effect_post_repost),
        PostSurvey(R.raw.effect_post_survey),
        PostVote(R.raw.effect_post_vote),
        PostYoutube(R.raw.effect_post_youtube),
        SendLetter(R.raw.effect_send_letter)
    }

    fun play(sound: SoundEffect) {
        if (!prefs.effectSoundSettingEnabled) {
            return
        }
        try {
            val afd = resources.openRawResourceFd(sound.rawResId)
            try {
            mediaPlayer.apply {
                setAudioStreamType(AudioManager.STREAM_SYSTEM)
                if (isPlaying) {
                    stop()
                }
                // Puts the player back in the idle state, so setDataSource is accepted after an
                // earlier playback.
                reset()
                setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                // The synchronous prepare blocks the calling thread while the clip loads.
                prepare()
                start()
            }
            } finally {
                afd.close()
            }
        } catch (e: IOException) {
            // Error logging is enabled from level 1 upwards
            if (LogConfig.level >= 1) {
                val tag = LogConfig.tag + "." + LogConfig.tagFor(this)
                Log.e(tag, Thread.currentThread().name + " " + e)
            }
        }
    }
}
