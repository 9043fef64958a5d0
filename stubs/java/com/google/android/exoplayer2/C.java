// Stand-in for ExoPlayer 2.10's com.google.android.exoplayer2.C (ExoPlayer 2.10 is not served, and
// media decoding cannot run here): the constants the project uses.
package com.google.android.exoplayer2;

public final class C {
  /** A time or duration that is not known or not set. */
  public static final long TIME_UNSET = Long.MIN_VALUE + 1;

  public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = 1;
  public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING = 2;

  private C() {
  }
}
