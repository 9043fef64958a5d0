// Stand-in for the Five ad SDK's internal com.elvovia.ad.internal.movie.partialcache.CacheReadyListener,
// used by the SDK's movie classes in src: asked to load more data.
package com.elvovia.ad.internal.movie.partialcache;

public interface CacheReadyListener {
    void requestData();
}
