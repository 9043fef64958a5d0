// Stand-in for ExoPlayer 2.10's com.google.android.exoplayer2.ExoPlayerFactory: builds the
// stand-in SimpleExoPlayer.
package com.google.android.exoplayer2;

import android.content.Context;

public final class ExoPlayerFactory {
  private ExoPlayerFactory() {
  }

  public static SimpleExoPlayer newSimpleInstance(Context context) {
    return new SimpleExoPlayer(context);
  }
}
