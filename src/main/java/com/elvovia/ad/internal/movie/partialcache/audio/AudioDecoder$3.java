/*
 * Waits for enough buffered input. With no codec, runnable runs at once. Otherwise it becomes
 * pendingFlush, chunks are topped up, and it runs now only if hasEnoughBuffered holds; if not, it
 * waits for a later feed.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import com.elvovia.ad.internal.handler.TaskCallback;

public final class AudioDecoder$3 implements TaskCallback {
    final AudioDecoder decoder;
    final Runnable runnable;

    @Override
    public final void handle(Object resource) {
        DecoderState state = (DecoderState) resource;
        if (state.codec == null) {
            runnable.run();
            return;
        }
        state.pendingFlush = this.runnable;
        decoder.feedChunks(state);
        AudioDecoder.runPendingFlushIfReady(state);
    }

    public AudioDecoder$3(AudioDecoder decoder,
            Runnable runnable) {
        this.decoder = decoder;
        this.runnable = runnable;
    }
}
