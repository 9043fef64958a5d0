// Stand-in for ExoPlayer 2.10's com.google.android.exoplayer2.analytics.AnalyticsListener: the
// first-frame callback the project listens to. No frame is ever decoded here, so it is not called.
package com.google.android.exoplayer2.analytics;

import android.view.Surface;

public interface AnalyticsListener {
  final class EventTime {
    public final long realtimeMs;
    public final long currentPlaybackPositionMs;

    public EventTime(long realtimeMs, long currentPlaybackPositionMs) {
      this.realtimeMs = realtimeMs;
      this.currentPlaybackPositionMs = currentPlaybackPositionMs;
    }
  }

  default void onRenderedFirstFrame(EventTime eventTime, Surface surface) {
  }
}
