/*
 * Creates, configures and starts a video decoder for the given format on the decoder thread, and
 * stores it in the shared DecoderState. Failures are not thrown; they are passed to the callback
 * as an AdException. onConfigured runs only when creation, configuration and start all succeed.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import android.media.MediaFormat;
import android.view.Surface;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.AdException;
import com.elvovia.ad.internal.handler.TaskCallback;

import java.io.IOException;

public final class ConfigureCallback implements TaskCallback {
    final MediaFormat format;
    final TaskCallback callback;
    final Surface surface;
    final Runnable onConfigured;

    public ConfigureCallback(VideoDecoder videoDecoder, MediaFormat format, TaskCallback callback, Surface surface, Runnable onConfigured) {
        this.format = format;
        this.callback = callback;
        this.surface = surface;
        this.onConfigured = onConfigured;
    }

    @Override
    public final void handle(Object o) {
        DecoderState state = (DecoderState) o;
        try {
            state.codec = new MediaCodecWrapper(format.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            callback.handle(new AdException(ErrorCode.VIDEO_PLAYER_ERROR_MEDIA_CODEC_CREATE_FAILED, "MediaCodec.createDecoderByType() failed for video", e));
            return;
        }
        try {
            state.codec.mediaCodec.configure(format, surface, null, 0);
            state.codec.mediaCodec.start();
        } catch(Exception e) {
            // Releasing the codec and setting it to null on failure leaves the state unconfigured,
            // so later tasks that check codec for null will skip it.
            state.codec.mediaCodec.release();
            state.codec = null;
            callback.handle(new AdException(ErrorCode.VIDEO_PLAYER_ERROR_MEDIA_CODEC_CONFIGURE_FAILED, "Cannot configure VideoDecoder " + String.valueOf(surface), e));
            return;
        }
        onConfigured.run();
    }
}
