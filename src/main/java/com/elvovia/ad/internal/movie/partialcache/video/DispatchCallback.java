/*
 * Routes one decoder-thread task by the state's pending work: a pending seek comes first, then a
 * pending drain request, and otherwise plain input feeding.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import com.elvovia.ad.internal.handler.TaskCallback;

public final class DispatchCallback implements TaskCallback {
    final VideoDecoder videoDecoder;

    public DispatchCallback(VideoDecoder videoDecoder) {
        this.videoDecoder = videoDecoder;
    }

    @Override
    public final void handle(Object o) {
        DecoderState state = (DecoderState) o;
        if (state.codec == null) {
            // the decoder has been stopped in the meantime.
            return;
        }
        if (state.seekCallback != null) {
            videoDecoder.seekToStartTime(state);
        } else if (state.drainCallback != null) {
            videoDecoder.fillInputQueue(state);
            // The drain callback fires once, when no more samples can or need to be queued. It is
            // then cleared, so later dispatches fall through to feeding input.
            if (state.inputEnded || state.queue.isFull()) {
                // the queue is full or the input has ended
                state.drainCallback.run();
                state.drainCallback = null;
            }
        } else {
            videoDecoder.feedInput(state);
        }
    }
}
