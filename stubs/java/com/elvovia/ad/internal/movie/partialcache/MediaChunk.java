// Stand-in for the Five ad SDK's internal com.elvovia.ad.internal.movie.partialcache.MediaChunk, used by the
// SDK's movie classes in src: one compressed media sample. The audio decoder reads the end marker as
// isEnd, the video decoder as endOfStream; both hold the same value.
package com.elvovia.ad.internal.movie.partialcache;

public final class MediaChunk {
    public final byte[] data;
    public final int offset;
    public final int size;
    public final long timeUs;
    public final int flags;
    public final boolean isEnd;
    public final boolean endOfStream;

    public MediaChunk(byte[] data, int offset, int size, long timeUs, int flags, boolean isEnd) {
        this.data = data;
        this.offset = offset;
        this.size = size;
        this.timeUs = timeUs;
        this.flags = flags;
        this.isEnd = isEnd;
        this.endOfStream = isEnd;
    }
}
