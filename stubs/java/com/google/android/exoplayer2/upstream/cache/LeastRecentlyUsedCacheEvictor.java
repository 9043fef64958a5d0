// Stand-in for ExoPlayer 2.10's com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor:
// keeps the size limit of the cache.
package com.google.android.exoplayer2.upstream.cache;

public final class LeastRecentlyUsedCacheEvictor implements CacheEvictor {
  private final long maxBytes;

  public LeastRecentlyUsedCacheEvictor(long maxBytes) {
    this.maxBytes = maxBytes;
  }
}
