package com.zalvaza.himabu.util

import com.google.android.exoplayer2.SimpleExoPlayer

/**
 * Whether the player's sound is on: setting false mutes it (volume 0), true restores full volume.
 */
var SimpleExoPlayer.isEnabled: Boolean
    get() = volume > 0f
    set(value) {
        volume = if (value) 1f else 0f
    }
