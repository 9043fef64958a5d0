/*
 * Retry task. While a seek is pending it only continues skipping toward the target time. Otherwise
 * it tops up chunks and runs a waiting pendingFlush once enough is buffered.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import com.elvovia.ad.internal.handler.TaskCallback;

public final class AudioDecoder$4 implements TaskCallback {
    final AudioDecoder decoder;

    @Override
    public final void handle(Object resource) {
        DecoderState state = (DecoderState) resource;
        if (state.pendingCallback != null) {
            AudioDecoder.skipToPendingTime(decoder, state);
            return;
        }
        decoder.feedChunks(state);
        AudioDecoder.runPendingFlushIfReady(state);
    }

    public AudioDecoder$4(AudioDecoder decoder) {
        this.decoder = decoder;
    }
}
