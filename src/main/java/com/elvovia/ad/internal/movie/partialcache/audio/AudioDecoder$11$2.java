/*
 * Posted by each drain round to start the next. doNotStart is passed on as true if it was set
 * before or if this round just created an AudioTrack.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import com.elvovia.ad.internal.handler.TaskCallback;

final class AudioDecoder$11$2 implements TaskCallback {
    final AudioDecoder$11 parent;
    final boolean changed;

    @Override
    public final void handle(Object resource) {
        AudioDecoder$11 outer = this.parent;
        AudioDecoder.drainOutput(outer.decoder, outer.doNotStart || this.changed);
    }

    AudioDecoder$11$2(AudioDecoder$11 parent, boolean changed) {
        this.parent = parent;
        this.changed = changed;
    }
}
