// Stand-in for the Five ad SDK's internal com.elvovia.ad.internal.movie.partialcache.ChunkSource, used by
// the SDK's movie classes in src: hands out the next sample, or null when none is ready yet.
package com.elvovia.ad.internal.movie.partialcache;

public interface ChunkSource {
    MediaChunk nextChunk();
}
