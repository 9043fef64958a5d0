package com.elvovia.ad.internal.movie.partialcache.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;

import java.util.PriorityQueue;

/**
 * The task callbacks posted to VideoDecoder receive this object as their argument and read and
 * change these fields directly.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class DecoderState {
    /**
     * The time of the latest rendered video frame.
     */
    public long outputTimeUs;

    /**
     * The seek target time; decoded frames before it are dropped without being rendered.
     */
    long startTimeUs;

    /**
     * The reference time that, plus the output window, limits which frames may be rendered.
     */
    long baseTimeUs;

    /**
     * The time of the last sample queued to the codec.
     */
    long lastQueuedTimeUs;

    /**
     * The time of the last rendered frame.
     */
    long lastOutputTimeUs;

    /**
     * The callback that is called once the pending seek request has been handled.
     */
    Runnable seekCallback;

    /**
     * The callback that is called once the input queue is full or the input has ended.
     */
    Runnable drainCallback;

    /**
     * A decoded buffer held back until its time falls inside the output window. Ordering by
     * presentation time puts the earliest frame at the head of the priority queue.
     */
    static final class PendingOutput implements Comparable<PendingOutput> {
        final int bufferIndex;
        final MediaCodec.BufferInfo info;
        @Override
        public final int compareTo(PendingOutput o) {
            return (int) (info.presentationTimeUs - o.info.presentationTimeUs);
        }
        PendingOutput(int bufferIndex, MediaCodec.BufferInfo info) {
            this.bufferIndex = bufferIndex;
            this.info = info;
        }
    }

    /**
     * The pending input samples and the samples already submitted to the codec.
     */
    public SampleQueue queue;

    /**
     * The decoded output buffers not yet released, ordered by presentation time.
     */
    final PriorityQueue<PendingOutput> pendingOutputs = new PriorityQueue<>();

    /**
     * Whether the end-of-stream sample has been read from the source.
     */
    boolean inputEnded;

    /**
     * The codec, or null when it is not configured or has been stopped.
     */

    MediaCodecWrapper codec;


    /**
     * The codec is created later by ConfigureCallback, so it stays null until then, and the tasks
     * check for that before using it.
     */
    DecoderState(long windowUs) {
        lastQueuedTimeUs = 0;
        lastOutputTimeUs = 0;
        queue = new SampleQueue(windowUs);
    }
}
