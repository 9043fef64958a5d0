/*
 * Seek task. With no codec, runnable runs at once. Otherwise the target time and runnable are
 * stored in the state, and skipToPendingTime drops earlier chunks. The runnable runs once the
 * target is reached; if chunks run out first, it stays pending for a later retry.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import com.elvovia.ad.internal.handler.TaskCallback;

public final class AudioDecoder$2 implements TaskCallback {
    final AudioDecoder decoder;
    final Runnable runnable;
    final long pendingTimeUs;

    @Override
    public final void handle(Object resource) {
        DecoderState state = (DecoderState) resource;
        if (state.codec == null) {
            runnable.run();
            return;
        }
        state.pendingCallback = this.runnable;
        state.pendingTimeUs = this.pendingTimeUs;
        AudioDecoder.skipToPendingTime(decoder, state);
    }

    public AudioDecoder$2(AudioDecoder decoder, Runnable runnable, long pendingTimeUs) {
        this.decoder = decoder;
        this.runnable = runnable;
        this.pendingTimeUs = pendingTimeUs;
    }
}
