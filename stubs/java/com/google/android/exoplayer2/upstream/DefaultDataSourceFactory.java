// Stand-in for ExoPlayer 2.10's com.google.android.exoplayer2.upstream.DefaultDataSourceFactory:
// keeps the context and user agent a real data source would load with.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
  private final Context context;
  private final String userAgent;

  public DefaultDataSourceFactory(Context context, String userAgent) {
    this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    this.userAgent = userAgent;
  }
}
