package com.elvovia.ad.internal.movie.partialcache.video;

import android.media.MediaCodec;

import com.elvovia.ad.internal.handler.TaskCallback;
import com.elvovia.ad.internal.movie.partialcache.CacheReadyListener;
import com.elvovia.ad.internal.util.NoOpRunnable;

/**
 * One pump step: it takes at most one decoded buffer and renders at most one due frame. Then it
 * either stops the codec at end of stream or asks for more data.
 */
public final class OutputPumpCallback implements TaskCallback {
    final VideoDecoder videoDecoder;
    final VideoDecoder.StopListener stopListener;
    final CacheReadyListener cacheReadyListener;
    final long windowUs;
    final int timeUs;

    public OutputPumpCallback(VideoDecoder videoDecoder, VideoDecoder.StopListener stopListener, CacheReadyListener cacheReadyListener, long windowUs, int timeUs) {
        this.videoDecoder = videoDecoder;
        this.stopListener = stopListener;
        this.cacheReadyListener = cacheReadyListener;
        this.windowUs = windowUs;
        this.timeUs = timeUs;
    }

    private void stopCodec(DecoderState state) {
        boolean r = false;
        if (state.codec != null) {
            r = true;
            state.codec.mediaCodec.stop();
            state.codec.mediaCodec.release();
            state.codec = null;
        }
        stopListener.onStopped(r);
    }

    @Override
    public final void handle(Object o) {
        DecoderState state = (DecoderState) o;
        // frames before this limit may be rendered
        final long outputLimitTimeUs = state.baseTimeUs + windowUs;

        // The listener is still notified, with false, because no codec is released here.
        if (state.codec == null) {
            // this decoder was stopped in the meantime.
            stopCodec(state);
            return;
        }

        {
            // collect a decoded output buffer
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // A timeout of 0 keeps this step from blocking the thread.
            int bufferIndex = state.codec.dequeueOutput(info, 0);
            if (bufferIndex >= 0) {
                state.pendingOutputs.add(new DecoderState.PendingOutput(bufferIndex, info));
                // an output came out, so feed more input to the codec.
                Runnable nope = NoOpRunnable.INSTANCE;
                // Feeding is posted as its own task instead of running inside this step.
                videoDecoder.post(new FeedThenRunCallback(videoDecoder, nope));
            } else if (bufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // the pending output indices are no longer valid.
                state.pendingOutputs.clear();
            }
        }

        // This is decided before rendering. Once input has ended, a head buffer with no data means
        // nothing more will be shown.
        boolean eos = state.inputEnded && !state.pendingOutputs.isEmpty() && state.pendingOutputs.peek().info.size <= 0;

        if (!state.pendingOutputs.isEmpty()) {
            // render the earliest frame if it is due
            DecoderState.PendingOutput peek = state.pendingOutputs.peek();
            // Once input has ended, a head buffer with no data is never rendered.
            if ((!state.inputEnded || peek.info.size > 0) && peek.info.presentationTimeUs < outputLimitTimeUs) {
                DecoderState.PendingOutput pollFirst = state.pendingOutputs.remove();
                state.codec.releaseOutput(pollFirst.bufferIndex, true);
                state.lastOutputTimeUs = state.outputTimeUs = pollFirst.info.presentationTimeUs;

                // drop the submitted samples that are no longer needed.
                state.queue.releaseUntil(state.lastOutputTimeUs);
            }
        }

        if (eos) {
            // end of stream reached.
            state.outputTimeUs = this.timeUs;
            stopCodec(state);
            return;
        }

        // Data is requested only while nothing waits to render and the last queued sample is
        // before the limit. This keeps the source from being read far ahead of playback.
        if (!state.inputEnded && state.pendingOutputs.isEmpty() && state.lastQueuedTimeUs < outputLimitTimeUs) {
            // if input EOF is not reached and we don't have queued outputs, load another chunk.
            cacheReadyListener.requestData();
        }
    }
}
