/*
 * Runs on the decoder thread to create a MediaCodec decoder for the format's "mime" type,
 * configure it without a surface and start it. A create or configure failure is reported to
 * callback as an AdException and leaves codec null. Success marks the state prepared and runs
 * runnable.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.AdException;
import com.elvovia.ad.internal.handler.TaskCallback;

import java.io.IOException;

public final class AudioDecoder$1 implements TaskCallback {
    final MediaFormat format;
    final TaskCallback callback;
    final Runnable runnable;

    @Override
    public final void handle(Object resource) {
        DecoderState state = (DecoderState) resource;
        try {
            state.codec = MediaCodec.createDecoderByType(this.format.getString("mime"));
        } catch (IOException e) {
            String tag = AudioDecoder.TAG;
            callback.handle(new AdException(ErrorCode.AUDIO_PLAYER_ERROR_MEDIA_CODEC_CREATE_FAILED, "MediaCodec.createDecoderByType() failed for audio", e));
            return;
        }
        try {
            state.codec.configure(this.format, null, null, 0);
            state.codec.start();
        } catch (Exception e) {
            // Released and nulled so that later tasks, which skip their work when codec is null,
            // treat the decoder as not prepared.
            state.codec.release();
            state.codec = null;
            callback.handle(new AdException(ErrorCode.AUDIO_PLAYER_ERROR_MEDIA_CODEC_CONFIGURE_FAILED, "Cannot configure AudioDecoder", e));
            return;
        }
        state.prepared = true;
        this.runnable.run();
    }

    public AudioDecoder$1(AudioDecoder decoder, MediaFormat format,
            TaskCallback callback, Runnable runnable) {
        this.format = format;
        this.callback = callback;
        this.runnable = runnable;
    }
}
