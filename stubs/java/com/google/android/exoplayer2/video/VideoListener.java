// Stand-in for ExoPlayer 2.10's com.google.android.exoplayer2.video.VideoListener: told the video
// size once it is known.
package com.google.android.exoplayer2.video;

public interface VideoListener {
  default void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
  }
}
