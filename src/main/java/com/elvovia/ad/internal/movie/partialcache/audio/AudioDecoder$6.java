/*
 * Runs runnable as a decoder-thread task; the state and the decoder argument are both ignored.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import com.elvovia.ad.internal.handler.TaskCallback;

public final class AudioDecoder$6 implements TaskCallback {
    final Runnable runnable;

    @Override
    public final void handle(Object resource) {
        runnable.run();
    }

    public AudioDecoder$6(AudioDecoder decoder,
            Runnable runnable) {
        this.runnable = runnable;
    }
}
