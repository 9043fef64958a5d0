/*
 * Flushes the codec and drops all pending output. The sample queue is replaced with an empty one
 * of the same window, which discards both input and submitted samples.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import com.elvovia.ad.internal.handler.TaskCallback;

public final class ResetCallback implements TaskCallback {
    final Runnable runnable;

    public ResetCallback(VideoDecoder videoDecoder, Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void handle(Object o) {
        DecoderState state = (DecoderState) o;
        if (state.codec != null) {
            state.codec.mediaCodec.flush();
            state.pendingOutputs.clear();

            // clear samples
            SampleQueue queue = state.queue;
            // The new queue also starts with targetTimeUs and releasedTimeUs at zero.
            state.queue = new SampleQueue(queue.windowUs);
        }
        runnable.run();
    }
}
