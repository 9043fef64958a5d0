/*
 * Starts the drain loop only when a codec exists and no AudioTrack yet; doNotStart false lets the
 * first round create the AudioTrack.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import com.elvovia.ad.internal.handler.TaskCallback;

public final class AudioDecoder$9 implements TaskCallback {
    final AudioDecoder decoder;

    @Override
    public final void handle(Object resource) {
        DecoderState state = (DecoderState) resource;
        if (state.codec != null && state.audioTrack == null) {
            AudioDecoder.drainOutput(decoder, false);
        }
    }

    public AudioDecoder$9(AudioDecoder decoder) {
        this.decoder = decoder;
    }
}
