/*
 * Flushes the codec and discards the pending output buffers, whose indices are no longer valid
 * after a flush, then runs the runnable.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import com.elvovia.ad.internal.handler.TaskCallback;

public final class FlushCallback implements TaskCallback {
    final Runnable runnable;

    public FlushCallback(VideoDecoder videoDecoder, Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void handle(Object o) {
        DecoderState state = (DecoderState) o;
        if (state.codec != null) {
            state.codec.mediaCodec.flush();
            state.pendingOutputs.clear();

            // return samples to input
            SampleQueue queue = state.queue;
            // Moves the submitted samples back to the front of the input queue in their original
            // order, so they are fed again after the flush; submitted [a,b] with input [c] becomes
            // [a,b,c].
            while (!queue.submittedSamples.isEmpty()) {
                queue.inputSamples.addFirst(queue.submittedSamples.pollLast());
            }
        }
        runnable.run();
    }
}
