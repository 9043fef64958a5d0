/*
 * Mutable decoder state shared by the tasks on the decoder thread: codec, AudioTrack, queued
 * chunks, and pending seek and flush callbacks.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.media.AudioTrack;
import android.media.MediaCodec;

import com.elvovia.ad.internal.movie.partialcache.MediaChunk;

import java.util.ArrayDeque;

public final class DecoderState {
    final long maxBufferUs;
    public boolean prepared = false;
    public long timeUs;
    public ArrayDeque<MediaChunk> chunks;
    MediaCodec codec;
    AudioTrack audioTrack;

    boolean inputEnded;
    Runnable pendingFlush;
    Runnable pendingCallback;
    long pendingTimeUs;
    DecoderState(long maxBufferUs) {
        this.chunks = new ArrayDeque<MediaChunk>();
        this.maxBufferUs = maxBufferUs;
    }

    /**
     * Example: with maxBufferUs 1000000 and queued chunks from 2000000 to 3000000, the span equals
     * the limit, so the result is false. An empty queue gives false unless input has ended.
     */
    final boolean hasEnoughBuffered() {
        if (this.inputEnded) {
            return true;
        }
        if (this.chunks.isEmpty()) {
            return false;
        }
        long bufferedTimeUs = this.chunks.peekLast().timeUs -
                this.chunks.peekFirst().timeUs;
        return bufferedTimeUs > this.maxBufferUs;
    }
}
