/*
 * Registers a drain callback and tops up the input queue from the source. If the input has ended
 * or the queue spans more than its window, the callback runs at once and is cleared; otherwise
 * DispatchCallback runs it later.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import com.elvovia.ad.internal.handler.TaskCallback;

public final class SetDrainCallback implements TaskCallback {
    final VideoDecoder videoDecoder;
    final Runnable runnable;

    public SetDrainCallback(VideoDecoder videoDecoder, Runnable runnable) {
        this.videoDecoder = videoDecoder;
        this.runnable = runnable;
    }

    @Override
    public final void handle(Object o) {
        DecoderState state = (DecoderState) o;
        state.drainCallback = runnable;
        videoDecoder.fillInputQueue(state);
        if (state.inputEnded || state.queue.isFull()) {
            state.drainCallback.run();
            state.drainCallback = null;
        }
    }
}
