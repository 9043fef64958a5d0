// Stand-in for ExoPlayer 2.10's com.google.android.exoplayer2.upstream.cache.CacheEvictor: decides
// what a cache drops.
package com.google.android.exoplayer2.upstream.cache;

public interface CacheEvictor {
}
