/*
 * Decodes an audio stream on its own handler thread, with one DecoderState passed to every task.
 * Chunks are pulled from chunkSource into a queue until hasEnoughBuffered holds, then copied into
 * free codec input buffers by queueInputAndRun. Each drain round, in AudioDecoder$11, writes one
 * output buffer to an AudioTrack and posts the next round. Seeks and flush waits are stored as
 * pending runnables in the state and completed once the queue reaches the target time or holds
 * enough data.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.annotation.TargetApi;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import com.elvovia.ad.internal.handler.HandlerThread;
import com.elvovia.ad.internal.handler.TaskCallback;
import com.elvovia.ad.internal.movie.partialcache.ChunkSource;
import com.elvovia.ad.internal.movie.partialcache.MediaChunk;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 広告の音声ストリームのデコードをつかさどる処理クラス
 */
@TargetApi(16)
public class AudioDecoder extends HandlerThread<DecoderState> {
    static final String TAG = "com.elvovia.ad.internal.movie.partialcache.audio.a";
    /**
     * Polled by feedChunks and skipToPendingTime; a null result means no chunk is available yet,
     * and those loops then stop.
     */
    final ChunkSource chunkSource;

    /**
     * maxBufferUs becomes the queue-span threshold in DecoderState; handler receives uncaught
     * exceptions from the thread.
     */
    public AudioDecoder(Thread.UncaughtExceptionHandler handler, long maxBufferUs, ChunkSource chunkSource) {
        super("com.elvovia.ad.MediaCodecAudio", new DecoderState(maxBufferUs), handler);
        this.chunkSource = chunkSource;
    }

    // Flushes the codec; optionally drops the queued chunks as well.
    static void flushCodec(boolean clearChunks, DecoderState state) {
        // With no codec nothing happens, and the queue is kept even when clearChunks is true.
        MediaCodec codec = state.codec;
        if (codec != null) {
            codec.flush();
            if (clearChunks) {
                state.chunks.clear();
            }
        }
    }

    /**
     * stop before release, then null, so later tasks see no codec and skip decoding.
     */
    static void releaseCodec(DecoderState state) {
        if (state.codec != null) {
            state.codec.stop();
            state.codec.release();
            state.codec = null;
        }
    }

    // Creates and starts an AudioTrack that matches the codec's current output format.
    static void startAudioTrack(DecoderState state) {
        // Any earlier track is released first so only one AudioTrack exists per state; a format
        // change mid-stream replaces it.
        releaseAudioTrack(state);
        MediaFormat outputFormat = state.codec.getOutputFormat();
        // The encoding is 2 unless the device runs API 24 or later and the output format carries
        // "pcm-encoding".
        int encoding = 2;
        if (Build.VERSION.SDK_INT >= 24 && outputFormat.containsKey("pcm-encoding")) {
            encoding = outputFormat.getInteger("pcm-encoding");
        }
        int channelCount = outputFormat.getInteger("channel-count");
        // A channel count of 2 selects 12; any other count, 1 or 6 for example, selects 4.
        int channelConfig = 4;
        if (channelCount != 1) {
            if (channelCount == 2) {
                channelConfig = 12;
            } else {
                channelConfig = 4;
            }
        }
        int sampleRateInHz = outputFormat.getInteger("sample-rate");
        // The track buffer is the minimum size reported for this exact rate, channel mask and
        // encoding.
        int bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, encoding);
        state.audioTrack = new AudioTrack(3, sampleRateInHz, channelConfig, encoding, bufferSize, 1);
        state.audioTrack.play();
    }

    /**
     * The field is cleared before the runnable runs, so it runs only once even if it stores a new
     * pendingFlush.
     */
    static void runPendingFlushIfReady(DecoderState state) {
        if (state.pendingFlush != null && state.hasEnoughBuffered()) {
            Runnable pendingFlush = state.pendingFlush;
            state.pendingFlush = null;
            pendingFlush.run();
        }
    }

    /**
     * Each round first copies queued chunks into the codec, then runs one output step.
     */
    static void drainOutput(AudioDecoder decoder, boolean doNotStart) {
        decoder.queueInputAndRun(new AudioDecoder$11(decoder, doNotStart));
    }

    /**
     * pendingTimeUs より前のチャンクを捨て、届いたところで pending callback を実行する。
     */
    static void skipToPendingTime(AudioDecoder decoder, DecoderState state) {
        // Example: with pendingTimeUs 5000000 and queued chunks at 4000000, 4500000 and 5000000,
        // the first two are dropped and the callback completes at the third. An end chunk stops
        // the skip at any time.
        if (state.pendingCallback != null) {
            while (!state.chunks.isEmpty()) {
                MediaChunk chunk = state.chunks.peekFirst();
                if (chunk.isEnd || chunk.timeUs >= state.pendingTimeUs) {
                    decoder.completePending(state);
                    return;
                }
                state.chunks.pollFirst();
            }
            // With the queue empty, source chunks before the target are read and discarded. A null
            // from the source returns with the callback still pending, so a later retry continues
            // from here.
            MediaChunk chunk;
            do {
                chunk = decoder.chunkSource.nextChunk();
                if (chunk == null) {
                    return;
                }
            } while (!chunk.isEnd && chunk.timeUs < state.pendingTimeUs);
            // The first chunk at or past the target is kept so it is not lost from the stream.
            enqueueChunk(state, chunk);
            decoder.completePending(state);
            return;
        }
    }

    /**
     * チャンクを末尾に追加し、最後のチャンクなら入力終了とする。
     *
     * @param state decoder の状態
     */
    private static void enqueueChunk(DecoderState state, MediaChunk chunk) {
        // Once inputEnded is set, hasEnoughBuffered stays true, so every later feed and flush wait
        // stops at once.
        state.chunks.addLast(chunk);
        if (chunk.isEnd) {
            state.inputEnded = true;
        }
    }

    /**
     * 十分にバッファされるまで chunkSource からチャンクを取り込む。
     */
    final void feedChunks(DecoderState state) {
        // Stops when the buffered span exceeds the threshold, input has ended, or the source has
        // nothing ready.
        while (!state.hasEnoughBuffered()) {
            MediaChunk chunk = this.chunkSource.nextChunk();
            if (chunk == null) {
                break;
            }
            enqueueChunk(state, chunk);
        }
    }

    /**
     * Requires a non-null pendingCallback; both callers check it. The queue is topped up before
     * the callback runs, and the field is cleared first so the callback may start another seek.
     */
    final void completePending(DecoderState state) {
        feedChunks(state);
        Runnable pendingCallback = state.pendingCallback;
        state.pendingCallback = null;
        pendingCallback.run();
    }

    static void releaseAudioTrack(DecoderState state) {
        if (state.audioTrack != null) {
            state.audioTrack.stop();
            state.audioTrack.release();
            state.audioTrack = null;
        }
    }

    /**
     * AudioTrack を解放し、codec をフラッシュする。キュー内のチャンクは保持される。
     *
     * @param runnable 処理の完了を携えたコールバック対象
     */
    public final void flushAndRelease(final Runnable runnable) {
        // Chunks stay queued and codec stays non-null, so the next drain round started without
        // doNotStart will create a new AudioTrack.
        this.postAtFront(new TaskCallback() {
            @Override
            public final void handle(Object resource) {
                DecoderState state = (DecoderState) resource;
                releaseAudioTrack(state);
                flushCodec(false, state);
                runnable.run();
            }
        });
    }

    /**
     * codec をフラッシュする。
     *
     * @param clearChunks キュー内のチャンクも捨てるか
     * @param runnable   処理の完了を携えたコールバック対象
     */
    public final void flush(final boolean clearChunks, final Runnable runnable) {
        this.post(new TaskCallback() {
            @Override
            public final void handle(Object resource) {
                DecoderState state = (DecoderState) resource;
                flushCodec(clearChunks, state);
                runnable.run();
            }
        });
    }

    /**
     * callback runs even when there is no codec, with nothing fed.
     */
    public final void queueInputAndRun(final TaskCallback<DecoderState> callback) {
        post(new TaskCallback() {
            @Override
            public final void handle(Object resource) {
                final DecoderState state = (DecoderState) resource;
                if (state.codec != null) {
                    feedChunks(state);
                    // chunks から入力を取り出して codec に渡す
                    for (; ; ) {
                        if (state.chunks.isEmpty()) {
                            break;
                        }
                        // A zero timeout makes this non-blocking; with no free input buffer the
                        // remaining chunks wait for a later round.
                        int inputIndex = state.codec.dequeueInputBuffer(0);
                        if (inputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            break;
                        }
                        // A chunk is removed only after an input buffer was obtained, so no chunk
                        // is dropped when the codec is full.
                        MediaChunk chunk = state.chunks.pollFirst();
                        ByteBuffer buffer = state.codec.getInputBuffers()[inputIndex];
                        ((Buffer) buffer).rewind();
                        buffer.put(chunk.data, chunk.offset, chunk.size);
                        ((Buffer) buffer).rewind();
                        // Data sits at the buffer start after the rewind, so offset 0 and
                        // chunk.size describe it; the chunk's time and flags pass to the codec
                        // unchanged.
                        state.codec.queueInputBuffer(inputIndex, 0, chunk.size, chunk.timeUs, chunk.flags);
                    }
                }
                callback.handle(state);
            }
        });
    }
}
