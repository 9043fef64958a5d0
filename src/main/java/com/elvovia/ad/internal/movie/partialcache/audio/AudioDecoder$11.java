package com.elvovia.ad.internal.movie.partialcache.audio;

import android.media.MediaCodec;

import com.elvovia.ad.internal.handler.TaskCallback;

import java.nio.Buffer;
import java.nio.ByteBuffer;

// Writes one decoded output buffer to the AudioTrack and schedules the next round.
final class AudioDecoder$11 implements TaskCallback {
    final AudioDecoder decoder;
    final boolean doNotStart;

    @Override
    public final void handle(Object resource) {
        DecoderState state = (DecoderState) resource;
        if (state.codec == null) {
            return;
        }
        boolean changed;
        if (state.audioTrack == null) {
            // With no track and doNotStart set, the round ends without reading output or
            // scheduling another.
            if (this.doNotStart) {
                return;
            }
            AudioDecoder.startAudioTrack(state);
            changed = true;
        } else {
            changed = false;
        }
        TaskCallback release = new AudioDecoder$11$1(this);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // A timeout of 0 means a round never blocks waiting for output.
        int outIndex = state.codec.dequeueOutputBuffer(info, 0);
        if (outIndex >= 0) {
            if (state.audioTrack != null) {
                // An empty output buffer ends playback. Track and codec are released and no
                // further round is posted.
                if (info.size <= 0) {
                    release.handle(state);
                    return;
                }
                ByteBuffer buffer = state.codec.getOutputBuffers()[outIndex];
                ((Buffer) buffer).position(info.offset);
                int size = info.size;
                byte[] tmpData = new byte[size];
                buffer.get(tmpData, 0, size);
                // In MODE_STREAM this write blocks until the data is queued, which paces the
                // rounds.
                state.audioTrack.write(tmpData, 0, info.size);
                state.codec.releaseOutputBuffer(outIndex, false);
                // The buffer that carries the end flag is the last one: playback ends after it.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    release.handle(state);
                    return;
                }
            }
        } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // no-op
        } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // The track is rebuilt to match the new output format.
            AudioDecoder.startAudioTrack(state);
            changed = true;
        } else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // No output yet, even after the end chunk was read: queued chunks may still be
            // waiting for or inside the codec, so the round is simply posted again.
        }
        this.decoder.post(new AudioDecoder$11$2(this, changed));
    }

    AudioDecoder$11(AudioDecoder decoder, boolean doNotStart) {
        this.decoder = decoder;
        this.doNotStart = doNotStart;
    }
}
