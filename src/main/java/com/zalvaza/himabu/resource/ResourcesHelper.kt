package com.zalvaza.himabu.resource

import com.zalvaza.himabu.util.SoundPlayer

/**
 * Application-wide access to the app's sound resources, registered as a single in applicationModule
 * so it shares the one SoundPlayer every other caller gets.
 */
class ResourcesHelper(
    val soundPlayer: SoundPlayer
) {

    /** Plays one of the app's effect sounds; SoundPlayer skips it when effect sounds are off. */
    fun playEffect(effect: SoundPlayer.SoundEffect) {
        soundPlayer.play(effect)
    }
}
