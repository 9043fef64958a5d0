package com.elvovia.ad.internal.movie.partialcache.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;

import com.elvovia.ad.internal.handler.HandlerThread;
import com.elvovia.ad.internal.handler.TaskCallback;
import com.elvovia.ad.internal.movie.partialcache.ChunkSource;
import com.elvovia.ad.internal.movie.partialcache.MediaChunk;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Feeds a number of video samples in a limited, throttled manner to the video codec.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class VideoDecoder extends HandlerThread<DecoderState> {

    static final String TAG = "com.elvovia.ad.internal.movie.partialcache.video.c";

    /**
     * Notified when the output pump stops; the argument tells whether a codec was released.
     */
    public interface StopListener {
        void onStopped(boolean stopped);
    }

    /**
     * The source of the video samples. This is only used to queue the data.
     */
    final ChunkSource sampleSource;

    /**
     * Attempt to queue a single sample to the {@link MediaCodec} instance.
     * @param state the decoder state to use for coding.
     * @return true if a sample was actually fed to the codec;
     * false if there is no input buffer available.
     */
    static boolean queueInput(DecoderState state) {
        // A timeout of 0 polls without blocking.
        int inputIndex = state.codec.mediaCodec.dequeueInputBuffer(0);
        if (inputIndex < 0) {
            // no input buffer right now.
            return false;
        }
        MediaCodec codec = state.codec.mediaCodec;
        ByteBuffer buffer;
        // Before API 21, input buffers can only be reached through the array from getInputBuffers.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            buffer = codec.getInputBuffers()[inputIndex];
        } else {
            buffer = codec.getInputBuffer(inputIndex);
        }

        // get the sample to queue
        MediaChunk sample = state.queue.inputSamples.pollFirst();

        // A sample with the sync flag set counts as a key frame. A sample with other flags set as
        // well still moves targetTimeUs.
        if ((sample.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0) {
            // key frame: submitted samples before it can be dropped once it has been decoded
            state.queue.targetTimeUs = sample.timeUs;
        }

        // keep track of the sample from input to submitted/unreleased
        state.queue.submittedSamples.addLast(sample);
        // copy the length-prefixed NAL units, each prefixed with a start code instead
        ByteBuffer srcBuffer = ByteBuffer.wrap(sample.data, sample.offset, sample.size);
        ((Buffer) buffer).rewind();
        // The sample holds 4-byte big-endian lengths, each followed by that many bytes. For
        // example, length 5 plus 5 bytes becomes 00 00 00 01 plus the same 5 bytes. Copying stops
        // on a negative length, truncated data or a full codec buffer, and what was copied so far
        // is still queued.
        while (srcBuffer.remaining() >= 4) {
            int nalLength = srcBuffer.getInt();
            byte[] startCode = new byte[] { 0x00, 0x00, 0x00, 0x01 };
            if (nalLength < 0 || nalLength > srcBuffer.remaining()
                    || nalLength > buffer.remaining() - startCode.length) {
                break;
            }
            buffer.put(startCode);
            // wrap keeps the position absolute within sample.data, so position() indexes the whole
            // array returned by array().
            buffer.put(srcBuffer.array(), srcBuffer.position(), nalLength);
            ((Buffer) srcBuffer).position(srcBuffer.position() + nalLength);
        }
        // The payload is the bytes written so far, and this length, not sample.size, is what the
        // codec receives.
        int outputOffset = buffer.position();
        ((Buffer) buffer).position(0);
        ((Buffer) buffer).limit(outputOffset);

        // feed it to input buffer of the decoder
        long submittedPresentationTimeUs = sample.timeUs;
        int submittedFlags = sample.flags;

        state.codec.mediaCodec.queueInputBuffer(inputIndex, 0, outputOffset, submittedPresentationTimeUs, submittedFlags);
        // The output pump compares this time with its output limit to decide whether to request
        // more data.
        state.lastQueuedTimeUs = sample.timeUs;
        return true;
    }

    public VideoDecoder(Thread.UncaughtExceptionHandler exceptionHandler, long windowUs, ChunkSource sampleSource) {
        super("com.elvovia.ad.MediaCodecVideo", new DecoderState(windowUs), exceptionHandler);
        this.sampleSource = sampleSource;
    }

    /**
     * Runs and clears the pending seek callback, if any.
     *
     * @param state the decoder state
     */
    static void runSeekCallback(DecoderState state) {
        // The callback is cleared after it runs, so each seek callback fires once.
        if (state.seekCallback != null) {
            state.seekCallback.run();
            state.seekCallback = null;
        }
    }

    /**
     * Decodes until the first frame at or after {@link DecoderState#startTimeUs} is rendered,
     * then runs the seek callback. Gives up after repeated output timeouts, leaving the seek pending.
     *
     * @param state the decoder state
     */
    final void seekToStartTime(DecoderState state) {
        // A seek on a stopped decoder completes at once, so the caller is not left waiting.
        if (state.codec == null) {
            // decoder has been stopped prematurely.
            runSeekCallback(state);
            return;
        }
        // Every exit from this loop is a return. A break restarts the inner loop and resets
        // retries, so only consecutive output timeouts are counted.
        while (true) {
            int retries = 0;
            while (true) {
                // Each pass either queues one sample or moves one chunk from the source into the
                // queue before it polls for output.
                if (state.queue.hasInput()) {
                    if (queueInput(state)) {
                        break;
                    }
                } else if (!state.inputEnded) {
                    MediaChunk chunk = sampleSource.nextChunk();
                    if (chunk != null) {
                        state.queue.addSample(chunk);
                        if (chunk.endOfStream) {
                            state.inputEnded = true;
                        }
                        continue;
                    }
                }
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // Each poll waits up to 10 ms. After six consecutive timeouts the method returns
                // with the seek still pending, and DispatchCallback calls it again later.
                int bufferIndex = state.codec.dequeueOutput(info, 10000);
                if (bufferIndex < 0) {
                    if (retries >= 5) {
                        state.queue.hasInput();
                        return;
                    }
                    retries++;
                    continue;
                }
                // Frames before the target are decoded but not shown. They still let the submitted
                // samples before the last key frame be dropped.
                if (info.presentationTimeUs < state.startTimeUs) {
                    // not there yet. drop the frame and feed more input.
                    state.codec.releaseOutput(bufferIndex, false);
                    state.queue.releaseUntil(info.presentationTimeUs);
                    break;
                }
                state.codec.releaseOutput(bufferIndex, true);
                // The first frame at or after the target sets both output times and the base, so
                // the output window is measured from the seek point.
                state.lastOutputTimeUs = state.outputTimeUs = info.presentationTimeUs;
                state.queue.releaseUntil(state.lastOutputTimeUs);
                state.baseTimeUs = state.outputTimeUs;
                runSeekCallback(state);
                return;
            }
        }
    }

    /**
     * Attempt to fill the input queue from the input stream/extractor.
     * @param state the decoder state
     */
    final void fillInputQueue(DecoderState state) {
        // Filling stops at end of stream, when the queue spans more than the window, or when the
        // source has nothing ready.
        while (!state.inputEnded && !state.queue.isFull()) {
            MediaChunk chunk = sampleSource.nextChunk();
            if (chunk == null) {
                break;
            }
            state.queue.addSample(chunk);
            if (chunk.endOfStream) {
                state.inputEnded = true;
            }
        }
    }

    /**
     * Try to feed the queued input samples to the MediaCodec.
     * @param state the decoder state
     */
    static void drainInputQueue(DecoderState state) {
        // Stops when the codec has no free input buffer. The remaining samples stay queued for a
        // later call.
        while (state.queue.hasInput()) {
            if (!queueInput(state)) {
                break;
            }
        }
    }

    /**
     * A convenience method to perform {@link #fillInputQueue} and {@link #drainInputQueue} in one call.
     * @param state the decoder state
     */
    final void feedInput(DecoderState state) {
        fillInputQueue(state);
        drainInputQueue(state);
    }

    /**
     * Posts a task that syncs {@link DecoderState#baseTimeUs} to the current {@link DecoderState#outputTimeUs}.
     * @param runnable called after the sync, on the decoding thread.
     */
    public final void syncBaseTime(final Runnable runnable) {
        // Posting keeps this update in order with the other tasks that use the decoder state.
        post(new TaskCallback() {
            @Override
            public final void handle(Object o) {
                DecoderState state = (DecoderState) o;
                state.baseTimeUs = state.outputTimeUs;
                runnable.run();
            }
        });
    }
}
