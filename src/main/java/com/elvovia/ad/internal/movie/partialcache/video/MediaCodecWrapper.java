/*
 * Holds one MediaCodec decoder created by MIME type and forwards the output dequeue and release
 * calls to it.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
final class MediaCodecWrapper {
    final MediaCodec mediaCodec;

    /**
     * Throws IOException when no decoder can be created for the MIME type.
     */
    MediaCodecWrapper(String mimeType) throws IOException {
        this.mediaCodec = MediaCodec.createDecoderByType(mimeType);
    }

    final int dequeueOutput(MediaCodec.BufferInfo info, long timeoutUs) {
        return mediaCodec.dequeueOutputBuffer(info, timeoutUs);
    }

    /**
     * With render true, the buffer goes to the configured surface; with false, it is dropped.
     */
    final void releaseOutput(int bufferIndex, boolean render) {
        mediaCodec.releaseOutputBuffer(bufferIndex, render);
    }
}
