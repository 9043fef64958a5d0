/*
 * Pushes queued input samples into the codec for as long as it has free input buffers, without
 * reading new chunks from the source, then runs the runnable.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import com.elvovia.ad.internal.handler.TaskCallback;

public final class QueueCallback implements TaskCallback {
    final Runnable runnable;

    public QueueCallback(VideoDecoder videoDecoder, Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void handle(Object o) {
        VideoDecoder.drainInputQueue((DecoderState) o);
        runnable.run();
    }
}
