/*
 * At end of stream, or on an empty output buffer, the AudioTrack is stopped and released before
 * the codec. Both fields are then null, which ends later drain rounds.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import com.elvovia.ad.internal.handler.TaskCallback;

// Releases the AudioTrack and the codec.
final class AudioDecoder$11$1 implements TaskCallback {
    @Override
    public final void handle(Object resource) {
        DecoderState state = (DecoderState) resource;
        AudioDecoder.releaseAudioTrack(state);
        AudioDecoder.releaseCodec(state);
    }

    AudioDecoder$11$1(AudioDecoder$11 parent) {
    }
}
