/*
 * Stops and releases the AudioTrack, then the codec, leaving both fields null. Only then does
 * runnable run, so the caller learns that the release has finished.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import com.elvovia.ad.internal.handler.TaskCallback;

public final class AudioDecoder$8 implements TaskCallback {
    final Runnable runnable;

    @Override
    public final void handle(Object resource) {
        DecoderState state = (DecoderState) resource;
        AudioDecoder.releaseAudioTrack(state);
        AudioDecoder.releaseCodec(state);
        runnable.run();
    }

    public AudioDecoder$8(AudioDecoder decoder,
            Runnable runnable) {
        this.runnable = runnable;
    }
}
