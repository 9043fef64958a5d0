/*
 * Stops and releases the codec if one is configured, then sets it to null so later tasks see the
 * decoder as stopped. The runnable runs in either case.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import com.elvovia.ad.internal.handler.TaskCallback;

public final class StopCallback implements TaskCallback {
    final Runnable runnable;

    public StopCallback(VideoDecoder videoDecoder, Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void handle(Object o) {
        DecoderState state = (DecoderState) o;
        if (state.codec != null) {
            state.codec.mediaCodec.stop();
            state.codec.mediaCodec.release();
            state.codec = null;
        }
        runnable.run();
    }
}
