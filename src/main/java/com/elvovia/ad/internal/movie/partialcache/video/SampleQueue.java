package com.elvovia.ad.internal.movie.partialcache.video;

import com.elvovia.ad.internal.movie.partialcache.MediaChunk;

import java.util.ArrayDeque;

/**
 * A sample moves from inputSamples to submittedSamples when it is queued to the codec. Submitted
 * samples are kept so that a flush can put them back in front of the input in order.
 */
public final class SampleQueue {
    /**
     * The timestamp delta between the first and last pending input samples,
     * beyond which the queue is considered full.
     */
    final long windowUs;

    /**
     * The time of the latest key frame submitted to the codec.
     */
    long targetTimeUs;

    /**
     * The key frame time before which the submitted samples have been dropped.
     */
    public long releasedTimeUs;

    ArrayDeque<MediaChunk> inputSamples = new ArrayDeque<>();
    ArrayDeque<MediaChunk> submittedSamples = new ArrayDeque<>();

    SampleQueue(long windowUs) {
        this.windowUs = windowUs;
        this.releasedTimeUs = 0;
        this.targetTimeUs = 0;
    }

    /**
     * Drops the submitted samples before the target time once the given frame time has reached it.
     * @param currentTimeUs the time of the latest decoded frame in microseconds.
     */
    final void releaseUntil(long currentTimeUs) {
        // Example: with targetTimeUs 2_000_000, a frame at 1_900_000 returns without dropping
        // anything. A frame at 2_000_000 drops the samples before the key frame but keeps the key
        // frame. After that releasedTimeUs equals targetTimeUs, so later calls return early.
        if (targetTimeUs == releasedTimeUs || targetTimeUs > currentTimeUs) {
            // already released or not yet reached.
            return;
        }
        while (!submittedSamples.isEmpty()) {
            if (submittedSamples.peekFirst().timeUs < targetTimeUs) {
                submittedSamples.pollFirst();
            } else {
                break;
            }
        }
        releasedTimeUs = targetTimeUs;
    }

    /**
     * Add a sample to the input queue.
     * @param c the sample
     */
    final void addSample(MediaChunk c) {
        this.inputSamples.addLast(c);
    }

    /**
     * @return true if the input queue has any remaining stuff to decode.
     */
    final boolean hasInput() {
        return !this.inputSamples.isEmpty();
    }

    /**
     * Check buffering state.
     * @return true if the input queue is considered full enough;
     * false if more samples should be queued to it.
     */
    final boolean isFull() {
        // Example: with windowUs 1_000_000, samples at 0 and 1_000_001 make the queue full. An
        // empty queue or a single sample is never full.
        return !this.inputSamples.isEmpty() && this.inputSamples.peekLast().timeUs - this.inputSamples.peekFirst().timeUs > this.windowUs;
    }
}
