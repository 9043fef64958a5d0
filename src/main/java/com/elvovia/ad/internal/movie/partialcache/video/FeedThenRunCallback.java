package com.elvovia.ad.internal.movie.partialcache.video;

import com.elvovia.ad.internal.handler.TaskCallback;

final class FeedThenRunCallback implements TaskCallback {
    final VideoDecoder videoDecoder;
    final Runnable runnable;

    FeedThenRunCallback(VideoDecoder videoDecoder, Runnable runnable) {
        this.videoDecoder = videoDecoder;
        this.runnable = runnable;
    }

    @Override
    public final void handle(Object o) {
        DecoderState state = (DecoderState) o;
        // don't access the codec if it's not around (this may be after stop())
        if (state.codec != null) {
            // The callback runs whether or not a codec exists, so whatever waits on it still goes
            // ahead after stop.
            videoDecoder.feedInput(state);
        }
        runnable.run();
    }
};
