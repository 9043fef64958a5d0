// Stand-in for ExoPlayer 2.10's com.google.android.exoplayer2.upstream.cache.SimpleCache: a media
// cache in a directory, which it creates. Nothing is decoded or downloaded here, so nothing is put
// in it.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

public final class SimpleCache implements Cache {
  private final File cacheDir;
  private final CacheEvictor evictor;

  public SimpleCache(File cacheDir, CacheEvictor evictor) {
    this.cacheDir = cacheDir;
    this.evictor = evictor;
    if (!cacheDir.exists()) {
      cacheDir.mkdirs();
    }
  }
}
