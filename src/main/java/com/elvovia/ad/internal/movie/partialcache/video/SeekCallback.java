/*
 * Records a seek target and its completion callback in the shared state, then decodes toward that
 * target on the decoder thread.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import com.elvovia.ad.internal.handler.TaskCallback;

public final class SeekCallback implements TaskCallback {
    final VideoDecoder videoDecoder;

    final long startTimeUs;
    final Runnable runnable;

    public SeekCallback(VideoDecoder videoDecoder, long startTimeUs, Runnable runnable) {
        this.videoDecoder = videoDecoder;
        this.startTimeUs = startTimeUs;
        this.runnable = runnable;
    }

    @Override
    public final void handle(Object o) {
        DecoderState state = (DecoderState) o;
        state.startTimeUs = startTimeUs;
        // If seekToStartTime gives up after output timeouts, seekCallback stays set, so
        // DispatchCallback retries the seek on its next run.
        state.seekCallback = runnable;
        videoDecoder.seekToStartTime(state);
    }
}
