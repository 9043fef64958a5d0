// Stand-in for ExoPlayer 2.10's com.google.android.exoplayer2.Format: the video size of a stream.
package com.google.android.exoplayer2;

public final class Format {
  public final int width;
  public final int height;

  Format(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
