// Stand-in for ExoPlayer 2.10's com.google.android.exoplayer2.upstream.cache.Cache: the media cache
// type a CacheDataSourceFactory reads through.
package com.google.android.exoplayer2.upstream.cache;

public interface Cache {
}
